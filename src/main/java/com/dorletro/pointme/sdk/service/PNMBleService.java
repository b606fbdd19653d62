/*
 * Scans for BLE advertisements that carry one fixed service UUID and hands their
 * manufacturer-specific payload, with the RSSI, to a Delegate. startUpdating checks, in order, the
 * Bluetooth hardware, the location permission, the Bluetooth state and the location setting, then
 * starts a low-latency filtered scan and registers two broadcast receivers. stopUpdating undoes
 * both, but only after a successful start, because isStarted guards it. Each scan result is split
 * by parseAdData and its 0xFF structure is forwarded, while the receivers report Bluetooth turning
 * off or location being disabled through bleServiceError. A main-looper handler can instead replay
 * canned test packets through the same delegate call.
 */
package com.dorletro.pointme.sdk.service;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;

import androidx.core.location.LocationManagerCompat;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.data.PNMLogsMessages;
import com.dorletro.pointme.sdk.scanner.PNMScannerError;
import com.dorletro.pointme.sdk.test.data.TestByteData;
import com.dorletro.pointme.sdk.test.data.TestHexData;
import com.dorletro.pointme.sdk.test.data.utils.TestDataByteUtils;
import com.dorletro.pointme.sdk.test.data.utils.TestDataHexUtils;
import com.dorletro.pointme.sdk.test.data.utils.TestDataUtils;

import java.util.ArrayList;
import java.util.List;

public class PNMBleService {
    /**
     * Each error found by startUpdating or by either receiver is both logged and reported here as
     * a PNMScannerError code.
     */
    public interface Delegate {
        /**
         * From a real scan, data is the bytes of the 0xFF advertisement structure after its type
         * byte, so any company identifier is still at the front.
         */
        void didReceiveBlePackage(byte[] data, int rssi);
        void bleServiceError(PNMScannerError code);
    }

    /**
     * Used as the only ScanFilter, so only advertisements listing this service UUID reach
     * bleScanCallback.
     */
    private static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("526b7c14-0907-01c0-01b0-0aa000526b7c");

    /**
     * True only between a successful startUpdating and stopUpdating; unregisterReceiver throws for
     * a receiver that was never registered, so this flag must stay in step with registration.
     */
    private boolean isStarted = false;

    private Context context;
    private BluetoothLeScanner bleScanner;
    private Delegate delegate;
    private LocationManager locationManager;
    private PNMLogs logsService;

    public PNMBleService(Context context, Delegate delegate, PNMLogs logsService) {
        this.context = context;
        this.delegate = delegate;
        this.logsService = logsService;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Bound to the main looper, so replayed test packets reach the delegate on the main
        // thread.
        testMainHandler = new Handler(context.getMainLooper());
    }

    public boolean startUpdating() {
        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.INFO, PNMLogsMessages.PNMBleServiceStart));
        BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or a device without the Bluetooth feature both take the
        // BleMissing branch at the end.
        if (bleManager != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            // The permission is checked before the adapter is touched; a denied permission returns
            // false with nothing started or registered.
            if (context.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                delegate.bleServiceError(PNMScannerError.BleNotAuthorized);
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMBleServiceNotAuthorized));
                return false;
            }

            BluetoothAdapter bleAdapter = bleManager.getAdapter();
            if (!bleAdapter.isEnabled()) {
                delegate.bleServiceError(PNMScannerError.BleUnavailable);
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMBleServiceUnavailable));
                return false;
            }

            // Location services must be switched on as well as Bluetooth; otherwise GPSUnavailable
            // is reported and nothing starts.
            if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                delegate.bleServiceError(PNMScannerError.GPSUnavailable);
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMBleServiceUnavailable));
                return false;
            }

            // Fetched only after every check passes; stopUpdating calls stopScan on this same
            // reference.
            bleScanner = bleAdapter.getBluetoothLeScanner();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build());
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            bleScanner.startScan(filters, settings, bleScanCallback);
            // Both receivers are registered only on this success path, matching the two unregister
            // calls in stopUpdating.
            context.registerReceiver(onProviderChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.INFO, String.format(PNMLogsMessages.PNMBleServiceStarted, SERVICE_UUID)));
            // Set last, so any earlier return leaves stopUpdating a no-op.
            isStarted = true;
            return true;
        } else {
            delegate.bleServiceError(PNMScannerError.BleMissing);
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMBleServiceMissing));
            return false;
        }
    }

    public void stopUpdating() {
        if(isStarted) {
            // An exception from stopScan is printed and swallowed, so the flag is still reset and
            // both receivers are still unregistered.
            try {
                bleScanner.stopScan(bleScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isStarted = false;
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.INFO, PNMLogsMessages.PNMBleServiceStopped));
            context.unregisterReceiver(bluetoothStateReceiver);
            context.unregisterReceiver(onProviderChangedReceiver);
        }
    }

    private ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            ScanRecord record = result.getScanRecord();
            if (record != null) {
                // The whole raw advertisement is re-parsed here rather than read through the
                // ScanRecord accessors.
                SparseArray<byte[]> list = parseAdData(record.getBytes());
                // AD type 0xFF (manufacturer specific data) is stored under the signed key -1
                byte[] manufacturerData = list.get(-1);

                // Advertisements that match the UUID but have no 0xFF structure are only
                // trace-logged and never reach the delegate.
                if(manufacturerData != null) {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.TRACE, "BLE DATA -> exists"));
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.TRACE, String.format(PNMLogsMessages.PNMBleServiceOnScanResult, bytesToHex(manufacturerData), result.getRssi())));
                    delegate.didReceiveBlePackage(manufacturerData, result.getRssi());
                } else {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.TRACE, "BLE DATA -> manufacturer data == null"));
                }
            } else {
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.TRACE, "BLE DATA -> record == null"));
            }
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    // Only STATE_OFF is reported; nothing here restarts the scan when Bluetooth
                    // comes back on.
                    case BluetoothAdapter.STATE_OFF:
                        delegate.bleServiceError(PNMScannerError.BleUnavailable);
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMBleServiceUnavailable));
                        break;
                }
            }
        }
    };

    private BroadcastReceiver onProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any provider change triggers a fresh check of the overall location setting; only the
            // disabled result is reported, and re-enabling is silent.
            boolean isEnabled = LocationManagerCompat.isLocationEnabled(locationManager);

            if(!isEnabled){
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMBleServiceUnavailable));
                delegate.bleServiceError(PNMScannerError.GPSUnavailable);
            }
        }
    };

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; used only for trace
     * logging.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // The mask turns a negative byte into 0..255, e.g. (byte)0xFF becomes 255, so the
                // shift indexes 15 rather than going negative.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
    }

    /**
     * Reads two characters per byte, e.g. "1A" gives (1 << 4) + 10 = 26; the input needs an even
     * length, since an odd one makes charAt(i+1) throw.
     */
    private byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    // Splits raw advertisement data into its length/type/value structures, keyed by the signed type byte
    private SparseArray<byte[]> parseAdData(byte[] raw_data) {
        SparseArray<byte[]> data = new SparseArray<>();
        int i = 0;
        // Walks length/type/value structures, e.g. {0x03, 0xFF, 0x12, 0x34, 0x00} stores {0x12,
        // 0x34} under key -1, then the 0 length byte stops the loop.
        while (i < raw_data.length) {
            // The length is a signed byte: a value of 0 or 1 ends parsing, and 0x80 or above reads
            // as negative and ends it too.
            int len = raw_data[i++];
            if (len > 1) {
                if (i >= raw_data.length) break;
                int type = raw_data[i++];
                // A structure whose type byte is the last byte of the data is dropped.
                if (i >= raw_data.length) break;
                // The length byte counts the type byte, hence len - 1 value bytes.
                byte[] chunk = new byte[len - 1];
                for (int j = 0; j < len - 1; j++) {
                    chunk[j] = raw_data[i++];
                    // If the data ends early, the chunk keeps its len - 1 size with its unfilled
                    // bytes left at zero.
                    if (i >= raw_data.length) break;
                }
                // If a type repeats, the later structure replaces the earlier one.
                data.put(type, chunk);
            } else {
                break;
            }
        }
        return data;
    }


    private Handler testMainHandler;

    /**
     * Passes itself along, so each test step can re-post the same runnable and keep the replay
     * going.
     */
    private Runnable testScanRunnable = new Runnable() {
        @Override
        public void run() {
            testReceivedBlePackageHex(this);
        }
    };

    private void startTestScan() {
        // The first replayed packet comes after 5000 ms, then each one re-posts every 1000 ms.
        testMainHandler.postDelayed(testScanRunnable, 5000);
    }

    private void stopTestScan() {
        // Removing the pending post breaks the chain, since each run schedules the next.
        testMainHandler.removeCallbacks(testScanRunnable);
    }

    /**
     * Each getNextTestData call supplies the next canned packet for the replay methods.
     */
    private final TestDataUtils<TestHexData> testHexDataUtils = new TestDataHexUtils();
    private final TestDataUtils<TestByteData> testByteDataUtils = new TestDataByteUtils();

    private void testReceivedBlePackageHex(Runnable runnable) {
            TestHexData data = testHexDataUtils.getNextTestData();
            // Hex test data goes through hexToBytes, so it gets the same even-length rule.
            delegate.didReceiveBlePackage(hexToBytes(data.getHex()), data.getRssi());
            testMainHandler.postDelayed(runnable, 1000);
    }

    private void testReceivedBlePackageBytes(Runnable runnable) {
            TestByteData data = testByteDataUtils.getNextTestData();
            // Same cycle as the hex variant, but the bytes are passed on without decoding.
            delegate.didReceiveBlePackage(data.getBytes(), data.getRssi());
            testMainHandler.postDelayed(runnable, 1000);
    }
}
