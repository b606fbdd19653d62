/*
 * Area that, when its beacon constraints are met, names an Action to launch along with display
 * text and an image path. It also holds flags for whether launching ends wayfinding and whether
 * the action runs only once. Matching itself is inherited from Area; this class adds only the
 * payload and a readable summary.
 */
package com.brisalio.pointme.model.area;

import com.brisalio.pointme.model.BeaconConstraint;
import com.brisalio.pointme.model.ConstraintFilters;
import com.brisalio.pointme.model.action.Action;

import java.util.List;

public class ActionArea extends Area {


    /**
     * These defaults apply only to the no-argument constructor: no action, both flags false, and
     * no description or image.
     */
    private Action action = null;
    private boolean launchingThisActionEndsWayfinding = false;
    private boolean launchJustOnce = false;
    private String actionDescription = null;
    private String actionImageFilePath = null;


    // Getters

    public int getId() {
        // Returns the inherited field, giving the same result as Area's getter; the same holds for
        // the two getters below.
        return id;
    }

    public List<BeaconConstraint> getBeaconConstraints() {
        return beaconConstraints;
    }

    public ConstraintFilters getFilters() {
        return filters;
    }

    public Action getAction() {
        return action;
    }

    public boolean isLaunchingThisActionEndsWayfinding() {
        return launchingThisActionEndsWayfinding;
    }

    public boolean isLaunchJustOnce() {
        return launchJustOnce;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public String getActionImageFilePath() {
        return actionImageFilePath;
    }


    // User info

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActionArea{");
        sb.append("id=").append(id);
        sb.append(", actionDescription='").append(actionDescription).append('\'');
        sb.append(", constraints=");
        // Each constraint is followed by a comma, and the last one is removed below only when the
        // list is non-empty, so an empty list prints nothing.
        for (BeaconConstraint constraint : beaconConstraints) {
            sb.append(constraint.toString()).append(',');
        }
        if (beaconConstraints.size() > 0) {
            // Remove trailing ','
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("{filters=");
        // A null filters object still prints the opening and closing braces, with nothing between
        // them.
        if (filters != null) {
            sb.append(filters);
        }
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }


    // Constructors

    public ActionArea() { }

    public ActionArea(int id, String beaconConstraintsMode, List<BeaconConstraint> beaconConstraints,
                      List<BeaconConstraint> beaconConstraintsInsideArea, ConstraintFilters filters,
                      Action action, boolean launchingThisActionEndsWayfinding, boolean launchJustOnce,
                      String actionDescription, String actionImageFilePath) {
        // Matching state goes to Area; the remaining arguments are stored as given.
        super(id, beaconConstraintsMode, beaconConstraints, beaconConstraintsInsideArea, filters);
        this.action = action;
        this.launchingThisActionEndsWayfinding = launchingThisActionEndsWayfinding;
        this.launchJustOnce = launchJustOnce;
        this.actionDescription = actionDescription;
        this.actionImageFilePath = actionImageFilePath;
    }

}
