package com.brisalio.pointme.core;

/**
 * Told when the scanner behind a PointMeSDKInterface starts and stops.
 */
public interface PointMeDelegate {

    void scannerDidStart();

    void scannerDidStop();

}
