/*
 * Holds the scanner settings, with defaults set in the field initialisers so that an instance from
 * the no-argument constructor is usable before any value is set. Plain getters and setters expose
 * each setting, getLogLevel and getLogThreshold read through the nested Logger, and
 * parseDemoCoordinates turns the demo text into a latitude and longitude pair. toString prints
 * every field for logging, including the scan angles array.
 */
package com.dorletro.pointme.sdk.api.dto;

import android.util.Pair;

import java.util.Arrays;

/**
 * Scanner settings downloaded from the server and stored in the offline database. Fields missing
 * from the JSON keep the defaults below, the values of PNMDefaultValues except the scan angles
 * (none here).
 */
public class PNMServerConfiguration {

    /**
     * Log settings: logLevel is the highest PNMLogsItem.LogLevel value kept, logThreshold the
     * seconds between two uploads.
     */
    public static class Logger {
        /**
         * The default 5 is TRACE, the highest level value, so every log item is kept.
         */
        public int logLevel = 5;
        public int logThreshold = 30;

        @Override
        public String toString() {
            return "Logger{" +
                    "logLevel=" + logLevel +
                    ", logThreshold=" + logThreshold +
                    '}';
        }
    }

    // Metres
    private int positionChangeThreshold = 30;
    // Degrees
    private int pitchRotationThreshold = 50;
    // Degrees
    private int azimuthRotationThreshold = 5;
    // Degrees
    private int azimuthDeviation = 30;
    private boolean demoMode = false;
    // "lat, lon", used instead of the device location in demo mode
    private String demoCoordinates = "";
    /**
     * Created here so that getLogLevel and getLogThreshold work without a server value; both read
     * fields of logger, so it must not be null.
     */
    private Logger logger = new Logger();
    private PNMBleConfiguration bleConfiguration = new PNMBleConfiguration();
    /**
     * An empty array rather than null, so callers can loop over it and Arrays.toString prints []
     * without a check.
     */
    private PNMBleScanAngle[] bleScanAngles = new PNMBleScanAngle[0];

    public PNMServerConfiguration() {
    }

    public int getPositionChangeThreshold() {
        return positionChangeThreshold;
    }

    public void setPositionChangeThreshold(int positionChangeThreshold) {
        this.positionChangeThreshold = positionChangeThreshold;
    }

    public int getPitchRotationThreshold() {
        return pitchRotationThreshold;
    }

    public void setPitchRotationThreshold(int pitchRotationThreshold) {
        this.pitchRotationThreshold = pitchRotationThreshold;
    }

    public int getAzimuthRotationThreshold() {
        return azimuthRotationThreshold;
    }

    public void setAzimuthRotationThreshold(int azimuthRotationThreshold) {
        this.azimuthRotationThreshold = azimuthRotationThreshold;
    }

    public int getAzimuthDeviation() {
        return azimuthDeviation;
    }

    public void setAzimuthDeviation(int azimuthDeviation) {
        this.azimuthDeviation = azimuthDeviation;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public String getDemoCoordinates() {
        return demoCoordinates;
    }

    public void setDemoCoordinates(String demoCoordinates) {
        this.demoCoordinates = demoCoordinates;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public PNMBleConfiguration getBleConfiguration() {
        return bleConfiguration;
    }

    public void setBleConfiguration(PNMBleConfiguration bleConfiguration) {
        this.bleConfiguration = bleConfiguration;
    }

    public PNMBleScanAngle[] getBleScanAngles() {
        return bleScanAngles;
    }

    public void setBleScanAngles(PNMBleScanAngle[] bleScanAngles) {
        this.bleScanAngles = bleScanAngles;
    }

    /**
     * Shortcut through the nested Logger, equal to getLogger().logLevel.
     */
    public int getLogLevel() {
        return logger.logLevel;
    }

    public int getLogThreshold() {
        return logger.logThreshold;
    }

    /**
     * Reads demoCoordinates as "lat, lon". Returns null when it is empty or malformed.
     */
    public Pair<Double, Double> parseDemoCoordinates() {
        // A null text, for example after setDemoCoordinates(null), yields null instead of a
        // NullPointerException from split.
        if (demoCoordinates == null) {
            return null;
        }
        // A valid value splits into exactly two parts: "52.5, 13.4" gives "52.5" and " 13.4",
        // while a missing comma or a third one makes the count wrong.
        String[] parts = demoCoordinates.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            // Any part that is not a number, such as "abc", throws NumberFormatException, which is
            // caught below to return null.
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            // The first element is the latitude and the second the longitude, in the order they
            // appear in the text.
            return Pair.create(lat, lon);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "PNMServerConfiguration{" +
                "positionChangeThreshold=" + positionChangeThreshold +
                ", pitchRotationThreshold=" + pitchRotationThreshold +
                ", azimuthRotationThreshold=" + azimuthRotationThreshold +
                ", azimuthDeviation=" + azimuthDeviation +
                ", demoMode=" + demoMode +
                ", demoCoordinates='" + demoCoordinates + '\'' +
                ", logger=" + logger +
                ", bleConfiguration=" + bleConfiguration +
                ", bleScanAngles=" + Arrays.toString(bleScanAngles) +
                '}';
    }
}
