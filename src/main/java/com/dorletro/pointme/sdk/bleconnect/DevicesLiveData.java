/*
 * Keeps a deduplicated list of the devices seen during a scan and publishes it as LiveData after
 * each result. Each ScanResult is checked against known entries with
 * DiscoveredBluetoothDevice.matches: a match is updated in place, otherwise a new entry is
 * appended. Clearing publishes null rather than an empty list. The methods are synchronized and
 * use postValue, so results can arrive from any thread.
 */
package com.dorletro.pointme.sdk.bleconnect;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DevicesLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {

    private final List<DiscoveredBluetoothDevice> devices = new ArrayList<>();

    /* package */ DevicesLiveData() {
    }

    /**
     * Called when adapter is disabled. Clears list of detected devices.
     */
    /* package */ synchronized void bluetoothDisabled() {
        devices.clear();
        postValue(null);
    }

    /* package */ synchronized void deviceDiscovered(final ScanResult result) {
        DiscoveredBluetoothDevice device;
        int index = indexOf(result);
        if (index == -1) {
            device = new DiscoveredBluetoothDevice(result);
            devices.add(device);
        } else {
            device = devices.get(index);
        }
        device.update(result);
        // Posts the same list instance every time; postValue delivers it on the main thread, and
        // several quick posts may reach observers as one.
        postValue(devices);
    }

    public synchronized void clear() {
        devices.clear();
        postValue(null);
    }

    private int indexOf(final ScanResult result) {
        int i = 0;
        for (final DiscoveredBluetoothDevice device : devices) {
            if (device.matches(result))
                return i;
            i++;
        }
        return -1;
    }
}
