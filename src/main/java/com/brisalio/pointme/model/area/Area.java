/*
 * Decides whether a device's current beacon readings place it in an area. It matches each beacon
 * constraint to the reading with the same UUID and then checks optional filters.
 * satisfiesEveryConstraintIn gives a yes/no answer, combining constraints by AND or OR and
 * choosing the inside-area constraint set when asked. evaluateConstraintSatisfactionWith instead
 * always checks the outside set and returns a result for each constraint plus the filter result.
 * Both methods use evaluateConstraintAgainst for the lookup and build the filter UUID list from
 * the outside constraints.
 */
package com.brisalio.pointme.model.area;

import com.brisalio.pointme.model.BeaconConstraint;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.model.ConstraintFilters;
import com.brisalio.pointme.model.satisfactionresult.BeaconConstraintSatisfactionResult;
import com.brisalio.pointme.model.satisfactionresult.ConstraintFiltersSatisfactionResult;
import com.brisalio.pointme.model.satisfactionresult.SatisfactionResult;

import java.util.ArrayList;
import java.util.List;

public class Area {

    protected int id;
    /**
     * Defaults used by the no-argument constructor are AND mode, empty constraint lists and no
     * filters. The other constructor replaces all of them with its arguments, including null.
     */
    protected String beaconConstraintsMode = "AND";
    protected List<BeaconConstraint> beaconConstraints = new ArrayList<>();
    protected List<BeaconConstraint> beaconConstraintsInsideArea = new ArrayList<>();
    protected ConstraintFilters filters = null;


    // Getters

    public int getId() {
        return id;
    }

    public String getBeaconConstraintsMode() {
        return beaconConstraintsMode;
    }

    /**
     * Mode checks ignore case and treat null as neither mode, so "or" counts as OR. Any value that
     * is not OR, null included, takes the AND branch in satisfiesEveryConstraintIn.
     */
    public boolean beaconConstraintsModeIsAND() {
        String modeInCaps = beaconConstraintsMode != null ? beaconConstraintsMode.toUpperCase() : null;
        return "AND".equals(modeInCaps);
    }

    public boolean beaconConstraintsModeIsOR() {
        String modeInCaps = beaconConstraintsMode != null ? beaconConstraintsMode.toUpperCase() : null;
        return "OR".equals(modeInCaps);
    }

    public List<BeaconConstraint> getBeaconConstraints() {
        return beaconConstraints;
    }

    public List<BeaconConstraint> getBeaconConstraintsInsideArea() {
        return beaconConstraintsInsideArea;
    }

    public ConstraintFilters getFilters() {
        return filters;
    }


    // Main functions

    public boolean satisfiesEveryConstraintIn(
            List<CalculatedBeaconData> beaconData,
            boolean deviceIsMoving, float deviceCompassHeading, int venueId, boolean isInsideArea) {
        // For inside-area, fall back to the outside constraint set if there are no inside-area constraints
        List<BeaconConstraint> beaconConstraintsToProcess = getBeaconConstraints();
        if (isInsideArea) {
            if (getBeaconConstraintsInsideArea().size() > 0) {
                beaconConstraintsToProcess = getBeaconConstraintsInsideArea();
            }
        }

        // Process the beacon constraints
        if (beaconConstraintsModeIsOR()) {
            // In OR mode, a constraint whose beacon has no reading counts as unsatisfied rather
            // than failing the area. With an empty list nothing is satisfied, so the area fails.
            boolean oneConstraintSatisfied = false;
            for (BeaconConstraint beaconConstraint : beaconConstraintsToProcess) {
                BeaconConstraintSatisfactionResult beaconConstraintSatisfactionResult =
                        evaluateConstraintAgainst(beaconConstraint, beaconData);
                if (beaconConstraintSatisfactionResult != null) {
                    if (beaconConstraintSatisfactionResult.allConstraintsSatisfied()) {
                        // One satisfied constraint is enough; the filters are still checked below
                        oneConstraintSatisfied = true;
                        break;
                    }
                }
            }
            if (!oneConstraintSatisfied) {
                // None of the constraints were satisfied
                return false;
            }
        } else {
            // In AND mode, the first missing reading or unsatisfied constraint returns false at
            // once, and an empty list passes straight to the filter check.
            for (BeaconConstraint beaconConstraint : beaconConstraintsToProcess) {
                BeaconConstraintSatisfactionResult beaconConstraintSatisfactionResult =
                        evaluateConstraintAgainst(beaconConstraint, beaconData);
                if (beaconConstraintSatisfactionResult == null) {
                    // There's no valid result for this constraint, so it fails
                    return false;
                } else if (!beaconConstraintSatisfactionResult.allConstraintsSatisfied()) {
                    // This constraint failed (even if subsequent constraints succeed, we're done here)
                    return false;
                }
            }
        }

        if (filters != null) {
            // Filters are evaluated separately
            int[] uuids = new int[beaconConstraints.size()];
            // Filter UUIDs come from the outside constraint list even when the inside-area set was
            // evaluated above.
            for (int i = 0; i < beaconConstraints.size(); i++) { uuids[i] = beaconConstraints.get(i).getBeaconUUID(); }
            ConstraintFiltersSatisfactionResult filterSatisfactionResult =
                    filters.evaluateFor(uuids, beaconData, deviceIsMoving, deviceCompassHeading, venueId);
            // When filters exist, their result is the final answer, because the constraint checks
            // above only return early on failure.
            return filterSatisfactionResult.allConstraintsSatisfied();
        }

        // If we've gotten here, _all_ constraints were satisfied (either as an accepted OR or as listed AND)
        return true;
    }

    /**
     * Linear search for the first reading whose UUID equals the constraint's. If several readings
     * share a UUID, only the first is evaluated; null means there is no reading.
     */
    private BeaconConstraintSatisfactionResult evaluateConstraintAgainst(BeaconConstraint beaconConstraint, List<CalculatedBeaconData> beaconData) {
        for (CalculatedBeaconData calculatedBeaconData : beaconData) {
            if (calculatedBeaconData.getBeaconUUID() == beaconConstraint.getBeaconUUID()) {
                return beaconConstraint.evaluateFor(calculatedBeaconData);
            }
        }

        // This beacon's data doesn't exist
        return null;
    }

    /**
     * Unlike satisfiesEveryConstraintIn, this never stops early and ignores both the mode and the
     * inside-area list, so it yields one result per outside constraint, in list order.
     */
    public SatisfactionResult evaluateConstraintSatisfactionWith(
            List<CalculatedBeaconData> beaconData,
            boolean deviceIsMoving, float deviceCompassHeading, int venueId) {

        List<BeaconConstraintSatisfactionResult> beaconConstraintSatisfactionResults = new ArrayList<>();

        for (BeaconConstraint beaconConstraint : getBeaconConstraints()) {
            BeaconConstraintSatisfactionResult beaconConstraintSatisfactionResult =
                    evaluateConstraintAgainst(beaconConstraint, beaconData);
            // A missing reading becomes a result with all three flags false under the constraint's
            // UUID, so the results list stays the same length as the constraints.
            if (beaconConstraintSatisfactionResult == null) {
                // Beacon data doesn't exist for this UUID, so this constraint fails
                beaconConstraintSatisfactionResult =
                        new BeaconConstraintSatisfactionResult(beaconConstraint.getBeaconUUID(), false, false, false);
            }
            beaconConstraintSatisfactionResults.add(beaconConstraintSatisfactionResult);
        }

        ConstraintFiltersSatisfactionResult constraintFiltersSatisfactionResult = null;
        if (filters != null) {
            int[] uuids = new int[beaconConstraints.size()];
            for (int i = 0; i < beaconConstraints.size(); i++) { uuids[i] = beaconConstraints.get(i).getBeaconUUID(); }

            constraintFiltersSatisfactionResult =
                    filters.evaluateFor(uuids, beaconData, deviceIsMoving, deviceCompassHeading, venueId);
        } else {
            // No filters means all succeeded
            constraintFiltersSatisfactionResult = new ConstraintFiltersSatisfactionResult(true, true, true);
        }

        return new SatisfactionResult(beaconConstraintSatisfactionResults, constraintFiltersSatisfactionResult);
    }


    // Constructors

    public Area() { }

    /**
     * The lists are kept as passed, not copied.
     */
    public Area(int id, String beaconConstraintsMode, List<BeaconConstraint> beaconConstraints,
                List<BeaconConstraint> beaconConstraintsInsideArea, ConstraintFilters filters) {
        this.id = id;
        this.beaconConstraintsMode = beaconConstraintsMode;
        this.beaconConstraints = beaconConstraints;
        this.beaconConstraintsInsideArea = beaconConstraintsInsideArea;
        this.filters = filters;
    }

}
