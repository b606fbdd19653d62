/*
 * Scans for BLE devices, picks the one to connect to from beacon RSSI data supplied by callers,
 * and drives ConnectManager through connect, write and disconnect. Scan results collect in
 * devicesLiveData, while updateScannerBeacons feeds scannedPointMeDevices. deviceToConnect
 * recomputes whenever either source changes and emits the scanned device whose name matches the
 * strongest beacon, or null. After a write, sent() blocks new connects and writes for 5 seconds
 * and then clears the device in progress. Every step is logged through saveLog.
 */
package com.dorletro.pointme.sdk.bleconnect;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.bleconnect.CharacteristicCallbackImpl.CharacteristicDataStatus;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.prefs.PrefsManager;
import com.dorletro.pointme.sdk.service.PNMLogs;

import java.util.List;

import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class ScannerViewModel extends AndroidViewModel {
    /**
     * This is the advertised name expected for beacon uuid 1; for any other beacon, filter2
     * followed by the uuid is expected.
     */
    private final String filter1 = "pointMe_raspi";
    private final String filter2 = "pointme_gw_";

    private final DevicesLiveData devicesLiveData = new DevicesLiveData();

    /**
     * Holds the beacon list supplied by updateScannerBeacons; it is null after stopScan.
     */
    private final MutableLiveData<List<PNMBeacon>> scannedPointMeDevices = new MutableLiveData<>();

    /**
     * switchMap builds a fresh map over scannedPointMeDevices for each new device list. The
     * selection therefore reruns when either source changes, and only while deviceToConnect has an
     * active observer.
     */
    private final LiveData<DiscoveredBluetoothDevice> deviceToConnect = Transformations.switchMap(devicesLiveData,
            (listDevices) -> Transformations.map(scannedPointMeDevices,
                    (listPointMeDevices) -> {
                        DiscoveredBluetoothDevice discoveredBluetoothDevice = null;
                        if (listDevices != null && listPointMeDevices != null) {
                            saveLog("start searching for device");
                            Integer minRssi = null;
                            try {
                                // A missing or non-numeric min_rssi_key value throws here and
                                // leaves minRssi null, so no signal threshold is applied.
                                minRssi = Integer.parseInt(PrefsManager.INSTANCE.getStringValue(PrefsManager.INSTANCE.providePrefs(), "min_rssi_key"));
                                saveLog("minRssi = " + minRssi);
                            } catch (Exception e) {
                                e.printStackTrace();
                                saveLog("minRssi = undefined");
                            }

                            // Only the first beacon's list is checked here. The loop below skips
                            // any later beacon without entries.
                            boolean isPointMeDataExists = listPointMeDevices.size() != 0 && listPointMeDevices.get(0).beamAndAvgRssiList != null && listPointMeDevices.get(0).beamAndAvgRssiList.length != 0;
                            saveLog("isPointMeDataExists = " + isPointMeDataExists);

                            PNMBeacon pnmBeaconWithMaxRssi = null;
                            if (isPointMeDataExists) {
                                // Only the first entry of each beamAndAvgRssiList is compared. For
                                // example, first entries of -70 and -60 select the second beacon;
                                // because the test is >=, an equal value lets the later beacon
                                // win.
                                float maxRssi = listPointMeDevices.get(0).beamAndAvgRssiList[0].averageRssi;
                                pnmBeaconWithMaxRssi = listPointMeDevices.get(0);
                                for (final PNMBeacon pnmBeacon : listPointMeDevices) {
                                    if (pnmBeacon.beamAndAvgRssiList == null || pnmBeacon.beamAndAvgRssiList.length == 0) {
                                        continue;
                                    }
                                    saveLog("compare uuid with avg rssi = " + pnmBeacon.uuid + ", " + pnmBeacon.beamAndAvgRssiList[0].averageRssi);
                                    if (pnmBeacon.beamAndAvgRssiList[0].averageRssi >= maxRssi) {
                                        maxRssi = pnmBeacon.beamAndAvgRssiList[0].averageRssi;
                                        pnmBeaconWithMaxRssi = pnmBeacon;
                                    }
                                }
                                saveLog("maxRssi = " + maxRssi + ", uuid = " + pnmBeaconWithMaxRssi.uuid);

                                // For example, with min_rssi_key set to -65, a best value of -70
                                // is too weak and nothing is selected, while -60 passes.
                                if (minRssi != null && pnmBeaconWithMaxRssi.beamAndAvgRssiList[0].averageRssi < minRssi) {
                                    saveLog("pnmBeaconWithMaxRssi.beamAndAvgRssiList[0].averageRssi < minRssi, averageRssi = " + pnmBeaconWithMaxRssi.beamAndAvgRssiList[0].averageRssi);
                                    pnmBeaconWithMaxRssi = null;
                                }
                            }

                            if (pnmBeaconWithMaxRssi != null) {
                                final String nameToSearchForDeviceToConnect;
                                // For example, uuid 1 maps to filter1 and uuid 7 maps to filter2
                                // followed by 7, which gives pointme_gw_7.
                                if (pnmBeaconWithMaxRssi.uuid == 1) {
                                    nameToSearchForDeviceToConnect = filter1;
                                } else {
                                    nameToSearchForDeviceToConnect = filter2 + pnmBeaconWithMaxRssi.uuid;
                                }

                                saveLog("searching for device to connect with name = " + nameToSearchForDeviceToConnect);
                                // The loop does not stop at a match, so when several scanned
                                // devices share the name, the last one in the list is returned.
                                for (final DiscoveredBluetoothDevice scannedDevice : listDevices) {
                                    if (scannedDevice.getName() != null && scannedDevice.getName().equals(nameToSearchForDeviceToConnect)) {
                                        saveLog("device found with name: " + nameToSearchForDeviceToConnect);
                                        discoveredBluetoothDevice = scannedDevice;
                                    } else {
                                        saveLog("discoveredBluetoothDevice.getName() != nameToSearchForDeviceToConnect, " + scannedDevice.getName() + " != " + nameToSearchForDeviceToConnect);
                                    }
                                }
                            }
                        } else {
                            saveLog("nullable devices - " + (listDevices == null) + ", nullable pointMeDevices - " + (listPointMeDevices == null));
                        }
                        saveLog("device to connect is not empty: " + (discoveredBluetoothDevice != null));
                        return discoveredBluetoothDevice;
                    })
    );

    /**
     * Because startScan sets a report delay, results normally arrive through onBatchScanResults,
     * and each one is merged into devicesLiveData. A failure is only logged and the scan is not
     * restarted.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            saveLog("update scan results");
            devicesLiveData.deviceDiscovered(result);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (final ScanResult result : results) {
                saveLog("update scan results");
                devicesLiveData.deviceDiscovered(result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            saveLog("on scan failed");
        }
    };

    public LiveData<DiscoveredBluetoothDevice> getDeviceToConnect() {
        return deviceToConnect;
    }

    @NonNull
    public LiveData<ConnectionState> getConnectionState() {
        return connectManager.getState();
    }

    @NonNull
    public LiveData<CharacteristicDataStatus> getCharacteristicState() {
        return connectManager.getCharacteristicState();
    }

    /**
     * Created in the constructor with the application context, so it is not tied to any Activity.
     */
    private final ConnectManager connectManager;

    // handler/runnable
    private final Handler handler = new Handler();
    /**
     * True for 5000 ms after sent(); while it is set, connect and write do nothing.
     */
    private boolean isConnectionsBlocked = false;

    /**
     * The device whose connection was requested; while it is non-null, further connects are
     * refused until disconnect() or the unblock runnable clears it.
     */
    private DiscoveredBluetoothDevice deviceInProgress = null;

    public ScannerViewModel(@NonNull final Application application) {
        super(application);
        // Initialize the manager
        connectManager = new ConnectManager(getApplication());
    }

    public void startScan() {
        saveLog("start scan");
        // The null filters below report every advertising device; name matching happens later in
        // deviceToConnect. Hardware batching is off, so the 500 ms batching is done in software.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(500)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(null, settings, scanCallback);
    }

    public void stopScan() {
        saveLog("stop scan");
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);
        // Both sources become null, so deviceToConnect emits null once they settle.
        // scannedPointMeDevices is set synchronously and must be set on the main thread.
        devicesLiveData.clear();
        scannedPointMeDevices.setValue(null);
    }

    public void connect(final DiscoveredBluetoothDevice device) {
        saveLog("connect, deviceInProgress == null -> " + (deviceInProgress == null) + ", isConnectionsBlocked -> " + isConnectionsBlocked);
        // Allows one connection attempt at a time: a second call is ignored until deviceInProgress
        // is cleared. A null device leaves nothing in progress, so the next call can proceed.
        if (deviceInProgress == null && !isConnectionsBlocked) {
            deviceInProgress = device;
            saveLog("new device to connect is nullable = " + (deviceInProgress == null));
            if (deviceInProgress != null) {
                saveLog("new device to connect = " + deviceInProgress.getName());
                // Makes up to three retries 100 ms apart, as a direct connection rather than
                // waiting for the device with auto-connect.
                connectManager.connect(deviceInProgress.getDevice())
                        .retry(3, 100)
                        .useAutoConnect(false)
                        .enqueue();
            }
        } else {
            saveLog("device is in progress to connect");
        }
    }

    public void disconnect() {
        saveLog("disconnect");
        // Clearing this first lets connect() accept a new device right away, even while the
        // disconnect request is still queued.
        deviceInProgress = null;
        connectManager.disconnect().enqueue();
    }

    public void write() {
        saveLog("write");
        if (!isConnectionsBlocked) {
            saveLog("write isConnectionsBlocked = false");
            // ConnectManager reports the outcome as SENT or FAILURE through
            // getCharacteristicState.
            connectManager.write();
        }
    }

    public void sent() {
        saveLog("sent info to device, is nullable device = " + (deviceInProgress == null));
        if (deviceInProgress != null) {
            saveLog("sent info to device = " + deviceInProgress.getName());
        }
        // Each call schedules another unblock, and the earliest one to run ends the block.
        blockConnections();
    }

    public void updateScannerBeacons(List<PNMBeacon> list) {
        saveLog("update pointMeDevices");
        scannedPointMeDevices.setValue(list);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        stopScan();
        // Disconnects only when a link is up; the scan is stopped in every case.
        if (connectManager.isConnected()) {
            disconnect();
        }
    }

    private void blockConnections() {
        saveLog("block connections");
        isConnectionsBlocked = true;
        // The Handler was built with no arguments, so the runnable runs on the looper of the
        // thread that created the ViewModel.
        handler.postDelayed(runnable, 5000);
    }

    /**
     * Clears both guards together, so after 5000 ms connect() accepts a new device.
     */
    private final Runnable runnable = () -> {
        saveLog("unblock connections");
        deviceInProgress = null;
        isConnectionsBlocked = false;
    };

    // logs utils
    private PNMLogs logsService;

    public void initLogsService(PNMLogs pnmLogs) {
        logsService = pnmLogs;
    }

    /**
     * Always writes to Logcat; also stores the message through the logs service once
     * initLogsService has supplied one.
     */
    public void saveLog(String message) {
        Log.d("TAG", "SCANNER_VIEW_MODEL -> " + message);
        if (logsService != null) {
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, "SCANNER_VIEW_MODEL -> " + message));
        }
    }
}
