/*
 * Action carrying the id of a stop to launch and whether it should autoplay. Both values are fixed
 * by the constructor and only read afterwards.
 */
package com.brisalio.pointme.model.action;

public class LaunchStopAction extends Action {

    protected int stopId;
    protected boolean autoplay;


    // Getters

    public int getStopId() {
        return stopId;
    }

    public boolean isAutoplay() {
        return autoplay;
    }


    // Constructors

    public LaunchStopAction(int stopId, boolean autoplay) {
        this.stopId = stopId;
        this.autoplay = autoplay;
    }

}
