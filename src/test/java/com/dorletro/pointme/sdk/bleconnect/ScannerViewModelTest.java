/*
 * Checks ScannerViewModel from gateway choice through to the write. The first test scans three
 * gateway adverts, then feeds beacon lists and expects the gateway of a beacon that clears
 * min_rssi_key. It then connects until READY with the characteristic RECEIVED, writes "1234",
 * marks it sent and disconnects. After that it expects a reconnect to be held off until 5000 ms
 * have passed, and expects the scan to stop once the model is cleared. The second test expects a
 * device lacking the 0x1802 service to go from INITIALIZING to DISCONNECTED without reaching
 * READY.
 */
package com.dorletro.pointme.sdk.bleconnect;

import static com.dorletro.pointme.sdk.SdkHost.advert;
import static com.dorletro.pointme.sdk.SdkHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dorletro.pointme.sdk.SdkHost;
import com.dorletro.pointme.sdk.bleconnect.CharacteristicCallbackImpl.CharacteristicDataStatus;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.data.PNMBeacon.BeamAndAvgRssi;
import com.dorletro.pointme.sdk.prefs.PrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

@RunWith(RobolectricTestRunner.class)
public class ScannerViewModelTest {
    private ScannerViewModel model;

    /**
     * Runs after each test, which must already have set model, and reset clears the SDK's static
     * state for the next test.
     */
    @After
    public void tearDown() throws Exception {
        model.stopScan();
        SdkHost.reset();
    }

    private static PNMBeacon beacon(int uuid, float rssi) {
        return new PNMBeacon(uuid, new BeamAndAvgRssi[] {new BeamAndAvgRssi(1, rssi)});
    }

    @Test
    public void connectsTheGatewayOfTheStrongestBeaconAndBlocksAfterSending() throws Exception {
        Application app = SdkHost.prepare();
        // Beacons averaging below -70 are not used to pick a gateway, as the first beacon list
        // below shows.
        PrefsManager.INSTANCE.put(PrefsManager.INSTANCE.providePrefs(), "min_rssi_key", "-70");
        model = new ScannerViewModel(app);
        DiscoveredBluetoothDevice[] chosen = new DiscoveredBluetoothDevice[1];
        model.getDeviceToConnect().observeForever(device -> chosen[0] = device);
        model.startScan();
        SdkHost.receive(advert("00:00:00:00:00:01", "pointMe_raspi", 1, 1, -50));
        SdkHost.receive(advert("00:00:00:00:00:02", "pointme_gw_2", 2, 1, -50));
        SdkHost.receive(advert("00:00:00:00:00:03", "pointme_gw_3", 3, 1, -50));
        // Half a second of looper time lets the scan results reach the model.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Both -75 and -72 are below the -70 floor, so no gateway is chosen.
        model.updateScannerBeacons(List.of(beacon(1, -75), beacon(3, -72)));
        assertNull(chosen[0]);
        // A beacon heard on no beam is passed over.
        model.updateScannerBeacons(List.of(beacon(1, -75), beacon(2, -65), new PNMBeacon(4, new BeamAndAvgRssi[0]), beacon(3, -72)));
        // Beacon 2 at -65 clears the floor, and the gateway advertising uuid 2 is pointme_gw_2.
        assertEquals("pointme_gw_2", chosen[0].getName());

        BluetoothDevice device = chosen[0].getDevice();
        SdkHost.gateway(device);
        model.connect(chosen[0]);
        await(() -> "READY".equals(String.valueOf(model.getConnectionState().getValue()))
                && model.getCharacteristicState().getValue() == CharacteristicDataStatus.RECEIVED);
        model.write();
        await(() -> model.getCharacteristicState().getValue() == CharacteristicDataStatus.SENT);
        // The single GATT opened so far received the bytes of "1234".
        assertArrayEquals("1234".getBytes(), shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes());

        model.sent();
        model.disconnect();
        await(() -> "DISCONNECTED".equals(String.valueOf(model.getConnectionState().getValue())));
        model.connect(chosen[0]);
        // After sent and disconnect, a connect opens no new GATT within 4900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        model.connect(chosen[0]);
        // Once 5000 ms have passed, a fresh connect opens a second GATT.
        await(() -> shadowOf(device).getBluetoothGatts().size() == 2);

        // Cleared, the model stops its scan.
        model.onCleared();
        assertTrue(((ShadowBluetoothLeScanner) Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()))
                .getScanCallbacks().isEmpty());
    }

    @Test
    public void aGatewayWithoutTheAlertServiceIsNotSupported() throws Exception {
        model = new ScannerViewModel(SdkHost.prepare());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:04");
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(battery);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
        List<String> states = new ArrayList<>();
        model.getConnectionState().observeForever(state -> states.add(String.valueOf(state)));
        // A Nordic ScanResult with no scan record wraps a device that was never heard in a scan.
        model.connect(new DiscoveredBluetoothDevice(new ScanResult(device, null, -50, 0)));
        // Waits until the INITIALIZING state has been seen and the last state is DISCONNECTED.
        await(() -> states.contains("INITIALIZING") && "DISCONNECTED".equals(states.get(states.size() - 1)));
        assertFalse(states.contains("READY"));
    }
}
