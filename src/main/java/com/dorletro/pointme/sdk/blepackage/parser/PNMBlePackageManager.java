package com.dorletro.pointme.sdk.blepackage.parser;

/**
 * Turns the manufacturer data of one advertisement into a package and hands results to the
 * listener. Layout of the data: [0..1] company id (ignored), [2..3] beacon uuid (uint16,
 * little-endian), then the payload of the concrete manager.
 */
public abstract class PNMBlePackageManager<BlePackage, BleResult> {

    public interface Listener<R> {
        void onResult(R result);
    }

    private final Listener<BleResult> listener;

    public PNMBlePackageManager(Listener<BleResult> listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the data is too short for this manager's layout.
     */
    public abstract BlePackage addBlePackage(byte[] data, int rssi);

    /**
     * A null result (a package that did not parse, or no beacon yet) is dropped.
     */
    public void onReceived(BleResult result) {
        if (result != null) {
            listener.onResult(result);
        }
    }

    /**
     * Beacon uuid at [2..3], little-endian.
     */
    static int readUuid(byte[] data) {
        return (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
    }
}
