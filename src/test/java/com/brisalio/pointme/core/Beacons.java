package com.brisalio.pointme.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** Test support: a beacon advertisement as the radio hands it to the running BLE scans. */
public final class Beacons {
    private static final UUID SERVICE = UUID.fromString("526b7c14-0907-01c0-01b0-0aa000526b7c");

    private Beacons() {
    }

    /**
     * Flags, the 128-bit service UUID, then manufacturer data: company id, beacon uuid
     * (little-endian) and the payload bytes (a beam, or hour, minute, second, frame).
     */
    public static void send(int rssi, int uuid, int... payload) {
        ByteBuffer ad = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] {2, 1, 6, 17, 7}).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ad.put((byte) (5 + payload.length)).put((byte) 0xFF).putShort((short) 0xFFFF).putShort((short) uuid);
        for (int b : payload) {
            ad.put((byte) b);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position())), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch((ScanFilter f) -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
