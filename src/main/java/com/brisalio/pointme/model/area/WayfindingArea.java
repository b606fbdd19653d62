/*
 * Area that carries the guidance shown while the device is within it: an instruction text, a map
 * image path and a goal compass direction, each with a separate accessibility variant. Matching is
 * inherited unchanged from Area; this class adds the payload and a readable summary.
 */
package com.brisalio.pointme.model.area;

import com.brisalio.pointme.model.BeaconConstraint;
import com.brisalio.pointme.model.ConstraintFilters;

import java.util.List;

public class WayfindingArea extends Area {


    /**
     * With the no-argument constructor, the text and path fields default to empty strings and both
     * directions default to 0.
     */
    private String instructionText = "";
    private String instructionTextAccessibility = "";
    private String mapImageFilePath = "";
    private String mapImageFilePathAccessibility = "";
    private int goalCompassDirection;
    private int goalCompassDirectionAccessibility;


    // Getters

    public String getInstructionText() {
        return instructionText;
    }

    public String getInstructionTextAccessibility() {
        return instructionTextAccessibility;
    }

    /**
     * The int field is boxed on return, so this never yields null even though the return type
     * allows it.
     */
    public Integer getGoalCompassDirection() {
        return goalCompassDirection;
    }

    public Integer getGoalCompassDirectionAccessibility() {
        return goalCompassDirectionAccessibility;
    }

    public String getMapImageFilePath() {
        return mapImageFilePath;
    }

    public String getMapImageFilePathAccessibility() {
        return mapImageFilePathAccessibility;
    }


    // User info

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WayfindingArea{");
        sb.append("id=").append(id);
        sb.append(", instructionText='").append(instructionText).append('\'');
        // The goal prints followed by a degree sign, so a goal of 90 prints as goal=90°.
        sb.append(", goal=").append(goalCompassDirection).append('\u00B0');
        sb.append(", constraints=");
        // Constraints print comma-separated, and the trailing comma is dropped only when at least
        // one constraint was written.
        for (BeaconConstraint constraint : beaconConstraints) {
            sb.append(constraint.toString()).append(',');
        }
        if (beaconConstraints.size() > 0) {
            // Remove trailing ','
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("{filters=");
        if (filters != null) {
            sb.append(filters);
        }
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }


    // Constructors

    public WayfindingArea() { }

    public WayfindingArea(int id, String beaconConstraintsMode, List<BeaconConstraint> beaconConstraints,
                          List<BeaconConstraint> beaconConstraintsInsideArea,
                          ConstraintFilters filters, String instructionText, String instructionTextAccessibility,
                          Integer goalCompassDirection, Integer goalCompassDirectionAccessibility,
                          String mapImageFilePath, String mapImageFilePathAccessibility) {
        super(id, beaconConstraintsMode, beaconConstraints, beaconConstraintsInsideArea, filters);
        this.instructionText = instructionText;
        this.instructionTextAccessibility = instructionTextAccessibility;
        // The Integer arguments are unboxed into int fields, so a null goal direction throws
        // NullPointerException here.
        this.goalCompassDirection = goalCompassDirection;
        this.goalCompassDirectionAccessibility = goalCompassDirectionAccessibility;
        this.mapImageFilePath = mapImageFilePath;
        this.mapImageFilePathAccessibility = mapImageFilePathAccessibility;
    }

}
