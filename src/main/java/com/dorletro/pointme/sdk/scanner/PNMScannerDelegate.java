/*
 * Callbacks through which the scanner reports its lifecycle, standby progress, sensor and
 * configuration changes, matched points and errors. Every method has an empty default, so an
 * implementer overrides only what it needs, and initLogsService runs during the scanner's
 * constructor.
 */
package com.dorletro.pointme.sdk.scanner;

import com.dorletro.pointme.sdk.data.PNMPublicPoint;
import com.dorletro.pointme.sdk.service.PNMLogs;

import java.util.List;

public interface PNMScannerDelegate {

    default void initLogsService(PNMLogs logsService) {}

    default void scannerDidStart() {}

    default void scannerDidStop() {}

    default void didScanningProgressChange(boolean scanning) {}

    default void didOrientationChanged() {}

    default void didLocationChanged() {}

    default void didConfigurationChanged() {}

    default void didFindPoints(List<PNMPublicPoint> pnmPoints) {}

    default void scannerError(PNMScannerError error) {}
}
