/*
 * Holds the fixed texts of the SDK's log items, grouped by the service that logs them: scanner,
 * BLE, location, orientation and networking. Texts with %s, %d or %f are templates whose arguments
 * must match in number, order and kind, since String.format throws on a missing argument or, for
 * %d and %f, on a wrong type.
 */
package com.dorletro.pointme.sdk.data;

/**
 * Texts of the SDK log items. Those with format specifiers are passed to String.format with the
 * arguments noted beside them.
 */
public final class PNMLogsMessages {

    /**
     * Private and empty, so the class is never instantiated and its texts are read only through
     * the static fields.
     */
    private PNMLogsMessages() {
    }

    // region - Scanner

    public static final String PNMScannerNoInternetMessage = "Scanner: no internet connection";
    // device location result (may be null)
    public static final String PNMScannerBleDeviceLocation = "Scanner: BLE device location: %s";
    // beacons found
    public static final String PNMScannerBleCalculate = "Scanner: BLE calculation result: %s";
    /**
     * Texts like this one have no specifier; if one is added, every place that formats it must
     * supply an argument, or String.format throws MissingFormatArgumentException.
     */
    public static final String PNMScannerStartedMessage = "Scanner started";
    // interval in ms
    public static final String PNMScannerStartBleCalculation = "Scanner: BLE calculation every %d ms";
    public static final String PNMScannerStoppedMessage = "Scanner stopped";
    // url
    public static final String PNMScannerBadURLMessage = "Scanner: cannot open URL %s";
    public static final String PNMScannerMovedToStandbyMessage = "Scanner moved to standby";
    public static final String PNMScannerMovedToNormalMessage = "Scanner moved back to normal mode";
    /**
     * The BLE search text after this takes the azimuth as %d, so it needs an integral value: a
     * double azimuth such as 12.5 would throw IllegalFormatConversionException.
     */
    public static final String PNMScannerCalculationMessage = "Scanner: calculating matching points";
    // azimuth, beacons found
    public static final String PNMScannerBleSearch = "Scanner: BLE search at azimuth %d: %s";
    // parsed package (may be null)
    public static final String PNMScannerOnParsedBleData = "Scanner: parsed BLE data: %s";

    // endregion

    // region - BLE service

    public static final String PNMBleServiceStart = "BLE service: starting";
    /**
     * Kept apart from the unavailable and missing texts that follow, so each kind of failed start
     * leaves its own line.
     */
    public static final String PNMBleServiceNotAuthorized = "BLE service: not authorized";
    public static final String PNMBleServiceUnavailable = "BLE service: Bluetooth unavailable";
    // service uuid scanned for
    public static final String PNMBleServiceStarted = "BLE service: scanning for %s";
    public static final String PNMBleServiceMissing = "BLE service: Bluetooth LE missing on this device";
    /**
     * The scan-result text after this formats the package with %s and the RSSI with %d, so an RSSI
     * of -67 prints as "rssi -67"; a float RSSI would throw.
     */
    public static final String PNMBleServiceStopped = "BLE service stopped";
    // package as hex, rssi
    public static final String PNMBleServiceOnScanResult = "BLE service: package %s, rssi %d";

    // endregion

    // region - Location service

    public static final String PNMLocationServiceStartedMessage = "Location service started";
    public static final String PNMLocationServiceUnavailableMessage = "Location service: location unavailable";
    public static final String PNMLocationServiceNotAuthorizedMessage = "Location service: not authorized";
    /**
     * The update text that follows uses %f, which prints six decimals: 48.1 and 11.5 give
     * "location 48.100000, 11.500000".
     */
    public static final String PNMLocationServiceStoppedMessage = "Location service stopped";
    // latitude, longitude
    public static final String PNMLocationServiceUpdateLocationMessage = "Location service: location %f, %f";
    public static final String PNMLocationServiceRegionChangedMessage = "Location service: region changed";

    // endregion

    // region - Orientation service

    public static final String PNMOrientationServiceRotationVectorSuccess = "Orientation service: using the rotation vector sensor";
    public static final String PNMOrientationServiceRotationVectorError = "Orientation service: no rotation vector sensor";
    public static final String PNMOrientationServiceMagneticSensorSuccess = "Orientation service: using the magnetic and accelerometer sensors";
    public static final String PNMOrientationServiceMagneticSensorError = "Orientation service: no magnetic or accelerometer sensor";
    /**
     * With %s, a null accuracy name prints as "null" rather than failing.
     */
    public static final String PNMOrientationServiceStoppedMessage = "Orientation service stopped";
    // accuracy name
    public static final String PNMOrientationServiceAccuracyChanged = "Orientation service: accuracy changed to %s";

    // endregion

    // region - Networking service

    public static final String PNMGetServerConfigurationMessage = "Networking: getting server configuration";
    // HTTP code
    public static final String PNMGetServerConfigurationHTTPCodeMessage = "Networking: server configuration HTTP code %d";
    // error message (may be null)
    public static final String PNMGetServerConfigurationNetworkingErrorMessage = "Networking: server configuration error: %s";
    /**
     * The configuration text after this prints whatever the configuration's toString returns.
     */
    public static final String PNMGetServerConfigurationLocalMessage = "Networking: updating the local configuration";
    // configuration
    public static final String PNMGetServerConfigurationToUseMessage = "Networking: configuration in use: %s";
    // "lat, lon"
    public static final String PNMGetPOIsMessage = "Networking: getting points for %s";
    // HTTP code
    public static final String PNMGetPOIsHTTPCodeMessage = "Networking: points HTTP code %d";
    // number of points
    public static final String PNMGetPOIsCountMessage = "Networking: %d points received";
    // error message
    public static final String PNMGetPOIsNetworkingErrorMessage = "Networking: points error: %s";
    /**
     * The HTTP code texts below use %d, which accepts an int, Integer or long code but throws for
     * a String such as "404".
     */
    public static final String PNMUploadLogsMessage = "Networking: uploading logs";
    // HTTP code
    public static final String PNMUploadLogsHTTPCodeMessage = "Networking: log upload HTTP code %d";
    // error message
    public static final String PNMUploadLogsNetworkingErrorMessage = "Networking: log upload error: %s";
    /**
     * The URL-by-token texts take the token first, then the URL, code or error; swapping token and
     * code in the HTTP failure text throws, since %d cannot take a String.
     */
    public static final String PNMClickPointMessage = "Networking: sending point click";
    // HTTP code
    public static final String PNMClickPointHTTPCodeMessage = "Networking: point click HTTP code %d";
    // error message
    public static final String PNMClickPointNetworkingErrorMessage = "Networking: point click error: %s";
    // token
    public static final String PNMGetUrlByToken = "Networking: getting URL for %s";
    // token, url
    public static final String PNMGetUrlByTokenSuccess = "Networking: URL for %s is %s";
    // token, HTTP code
    public static final String PNMGetUrlByTokenHttpFailure = "Networking: URL for %s failed, HTTP code %d";
    // token, error message
    public static final String PNMGetUrlByTokenFailure = "Networking: URL for %s failed: %s";

    // endregion
}
