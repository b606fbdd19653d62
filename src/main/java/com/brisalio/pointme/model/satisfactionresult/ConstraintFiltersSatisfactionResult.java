/*
 * Value holder for the filter checks: the constructor fixes one flag per filter and
 * allConstraintsSatisfied combines them, and this class has no setters.
 */
package com.brisalio.pointme.model.satisfactionresult;

/**
 * Outcome of a ConstraintFilters check: one flag per filter.
 */
public class ConstraintFiltersSatisfactionResult {

    protected boolean deviceMovingSatisfied;
    protected boolean compassHeadingSatisfied;
    protected boolean venueSatisfied;


    // Getters

    public boolean isDeviceMovingSatisfied() {
        return deviceMovingSatisfied;
    }

    public boolean isCompassHeadingSatisfied() {
        return compassHeadingSatisfied;
    }

    public boolean isVenueSatisfied() {
        return venueSatisfied;
    }

    /**
     * A single false filter fails the whole set; for example moving satisfied, heading satisfied
     * and venue not satisfied gives false.
     */
    public boolean allConstraintsSatisfied() {
        return deviceMovingSatisfied && compassHeadingSatisfied && venueSatisfied;
    }


    // Constructors

    public ConstraintFiltersSatisfactionResult(boolean deviceMovingSatisfied, boolean compassHeadingSatisfied,
                                               boolean venueSatisfied) {
        this.deviceMovingSatisfied = deviceMovingSatisfied;
        this.compassHeadingSatisfied = compassHeadingSatisfied;
        this.venueSatisfied = venueSatisfied;
    }

}
