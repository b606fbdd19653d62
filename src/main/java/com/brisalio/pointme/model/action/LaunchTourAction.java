/*
 * Action that carries only the id of the tour to launch, set once by the constructor.
 */
package com.brisalio.pointme.model.action;

public class LaunchTourAction extends Action {

    protected int tourId;


    // Getters

    public int getTourId() {
        return this.tourId;
    }


    // Constructors

    public LaunchTourAction(int tourId) {
        this.tourId = tourId;
    }

}
