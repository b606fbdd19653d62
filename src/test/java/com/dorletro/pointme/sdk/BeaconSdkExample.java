/*
 * Runs the beacon SDK end to end under Robolectric and prints what each step returns. A PNMScanner
 * gets a GPS fix, a heading and two beacon advertisements, and the run waits until didFindPoints
 * reports points. A PNMLogsService hands a batch to didLogsReadyForSend, which uploads it through
 * PNMNetworkingService. A ScannerViewModel then picks a gateway from the scanner's beacons,
 * connects, writes and disconnects. The class is both the scanner delegate and the logs delegate,
 * so its callbacks and run share found, logs and network, and run must set these before the logs
 * service starts.
 */
package com.dorletro.pointme.sdk;

import static com.dorletro.pointme.sdk.SdkHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.bleconnect.DiscoveredBluetoothDevice;
import com.dorletro.pointme.sdk.bleconnect.ScannerViewModel;
import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageDefault;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerDefault;
import com.dorletro.pointme.sdk.data.PNMPublicPoint;
import com.dorletro.pointme.sdk.prefs.PrefsManager;
import com.dorletro.pointme.sdk.scanner.*;
import com.dorletro.pointme.sdk.service.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * The beacon SDK as a host app uses it, against the beacon backend stand-in: a scanner given a location, a heading and
 * beacon packets; a logs service sending a batch; a gateway chosen and connected. Prints what each returned. Not a
 * test: run it with {@code mvn -B -ntp test -Dtest=BeaconSdkExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSdkExample implements PNMScannerDelegate, PNMLogsService.Delegate {
    /**
     * Written by didFindPoints and polled by await, which may run on different threads, hence the
     * volatile field and the copied list.
     */
    private volatile List<PNMPublicPoint> found = List.of();
    private PNMLogsService logs;
    private PNMNetworkingService network;

    @Override
    public void didFindPoints(List<PNMPublicPoint> points) {
        found = List.copyOf(points);
    }

    @Override
    public void didLogsReadyForSend(List<PNMLogsItem> batch) {
        System.out.println("batch: " + batch);
        // The outcome of the upload is reported back to the logs service through
        // logsSentSuccessfully or logsSentFailed.
        network.uploadLogs(batch, ok -> logs.logsSentSuccessfully(), error -> logs.logsSentFailed());
    }

    @Test
    public void run() throws Exception {
        Application app = SdkHost.prepare();
        // The floor is stored as a string, and -80 sits below both advertised RSSIs, -60 and -75.
        PrefsManager.INSTANCE.put(PrefsManager.INSTANCE.providePrefs(), "min_rssi_key", "-80"); // the host settings
        PNMScanner<PNMBlePackageDefault, PNMBlePackageDefault> scanner =
                new PNMScanner<>(app, new PNMScannerConfiguration("example-key", true, true), this);
        scanner.subscribe(new PNMBlePackageManagerDefault(p -> System.out.println("package: " + p)));
        ScannerViewModel gateways = new ScannerViewModel(app);
        // A one-element array lets the observer lambda hand the chosen device back to run.
        DiscoveredBluetoothDevice[] chosen = new DiscoveredBluetoothDevice[1];
        gateways.getDeviceToConnect().observeForever(device -> chosen[0] = device);

        scanner.startScanning();
        gateways.startScan();
        SdkHost.location(48.8582, 2.2945);
        SdkHost.heading(90, 0);
        // Adverts are sent only once the scanner holds its point list.
        await(() -> scanner.getAllPOIs() != null);
        SdkHost.receive(SdkHost.advert("00:00:00:00:00:02", "pointme_gw_2", 2, 9, -60));
        // 258 is uuid 0x0102, and this advert carries no name.
        SdkHost.receive(SdkHost.advert("00:00:00:00:01:02", null, 258, 16, -75));
        // One second of looper time lets the scanner's delayed work run on the received packets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> !found.isEmpty());
        scanner.getLastScanResult().forEach(result -> System.out.println("scan result: " + result));
        System.out.println("beacons: " + scanner.getAllBeacons());
        found.forEach(p -> System.out.println("didFindPoints: " + p.getType() + " " + p.getUuid() + " " + p.getUrl()));

        network = new PNMNetworkingService(app, new PNMLogsEmptyService(), "example-key");
        logs = new PNMLogsService(app, this);
        // The backend keeps items from earlier runs, so the count taken here makes the wait below
        // look only for new items.
        int sent = AppHost.backend.getLogItems().size();
        logs.start();
        logs.setParameters(PNMLogsItem.LogLevel.INFO.getValue(), 30);
        logs.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.INFO, "found " + found.size() + " point(s)"));
        await(() -> AppHost.backend.getLogItems().size() > sent);
        System.out.println("backend received: " + AppHost.backend.getLogItems().subList(sent, sent + 1));

        gateways.updateScannerBeacons(scanner.getAllBeacons());
        System.out.println("gateway: " + chosen[0].getName());
        // The gateway must be set up before connect so that its GATT connection is intercepted.
        SdkHost.gateway(chosen[0].getDevice());
        gateways.connect(chosen[0]);
        await(() -> "READY".equals(String.valueOf(gateways.getConnectionState().getValue())));
        gateways.write();
        await(() -> "SENT".equals(String.valueOf(gateways.getCharacteristicState().getValue())));
        System.out.println("connection: " + gateways.getConnectionState().getValue() + ", write: " + gateways.getCharacteristicState().getValue());
        gateways.sent();
        gateways.disconnect();
        gateways.stopScan();
        logs.stop();
        scanner.stopScanning();
        // Static SDK state outlives the run, so it is reset here.
        SdkHost.reset();
    }
}
