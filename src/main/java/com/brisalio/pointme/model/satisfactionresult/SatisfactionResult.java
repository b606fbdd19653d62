/*
 * Groups the per-beacon results and the filters result into one report; the list reference passed
 * in is stored and returned as is, so later changes to that list show through the getter.
 */
package com.brisalio.pointme.model.satisfactionresult;

import java.util.List;

/**
 * Per-constraint report of an Area: one result per beacon constraint, in list order, plus the
 * filters' result.
 */
public class SatisfactionResult {

    /**
     * This class computes no overall verdict, so a caller must combine each entry's
     * allConstraintsSatisfied with the filters' result itself.
     */
    protected List<BeaconConstraintSatisfactionResult> beaconConstraintSatisfactionResults;
    protected ConstraintFiltersSatisfactionResult constraintFiltersSatisfactionResult;


    // Getters

    public List<BeaconConstraintSatisfactionResult> getBeaconConstraintSatisfactionResults() {
        return beaconConstraintSatisfactionResults;
    }

    public ConstraintFiltersSatisfactionResult getConstraintFiltersSatisfactionResult() {
        return constraintFiltersSatisfactionResult;
    }


    // Constructors

    public SatisfactionResult(List<BeaconConstraintSatisfactionResult> beaconConstraintSatisfactionResults,
                              ConstraintFiltersSatisfactionResult constraintFiltersSatisfactionResult) {
        this.beaconConstraintSatisfactionResults = beaconConstraintSatisfactionResults;
        this.constraintFiltersSatisfactionResult = constraintFiltersSatisfactionResult;
    }

}
