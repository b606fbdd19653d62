package com.brisalio.acoustiguidemobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.AlarmManager;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AntiTheftConfig;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.pointme.wayfinding.WayfindingConfig;
import com.brisalio.share.ShareService;
import com.dorletro.pointme.sdk.backend.PointMeBackendStandIn;
import com.ixlano.radiocom.SGRTAServiceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The host's part, under Robolectric: what the device, the user and the content download give the
 * app before it starts. Used by the start (AppStart) and the tests.
 */
public final class AppHost {
    /** The sample content, unpacked into the app's files dir as the content download would. */
    public static final Path CONTENT = Paths.get("src/main/datastore");

    /** One backend per JVM: the SDK reads its address once. */
    public static PointMeBackendStandIn backend;
    public static SGRTAServiceStandIn rtxService;

    private AppHost() {
    }

    public static Application prepare() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        copyContent(app.getFilesDir());

        if (backend == null) {
            backend = new PointMeBackendStandIn();
            backend.start();
        }

        // The RTX service app is installed and its service answers binds.
        rtxService = new SGRTAServiceStandIn();
        PackageInfo rtxApp = new PackageInfo();
        rtxApp.packageName = "com.ixlano.smartguide.sgmanager";
        shadowOf(app.getPackageManager()).installPackage(rtxApp);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.ixlano.smartguide.sgmanager", "com.ixlano.radiocom.SGRTAService"),
                rtxService.getBinder());

        // The device: NFC (set before the first adapter look-up), Bluetooth LE and GPS, all on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The user grants what the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NFC);
        return app;
    }

    /**
     * Static state outlives a test under Robolectric: drops the app's singletons and cached
     * configs, so the next test starts the app afresh.
     */
    public static void reset() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[] {ForegroundNFCManager.class, AMBackgroundWayfindingManager.class,
                AMVideoSyncManager.class, AlarmManager.class, AntiTheftManager.class, EnhancedExperienceManager.class,
                AMConfig.class, AntiTheftConfig.class, LoaderMediator.class, WayfindingConfig.class, ShareService.class,
                AGDialogController.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** A private field of the app, for what the app shows no other way. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Whether the manager's beacon SDK interface (its field pointMeSDK) runs a scanner. */
    public static boolean scanning(Object manager, String name) throws ReflectiveOperationException {
        Object sdk = field(field(manager, name), "pointMeSDK");
        return sdk != null && (boolean) sdk.getClass().getMethod("isRunning").invoke(sdk);
    }

    private static void copyContent(File filesDir) throws IOException {
        try (Stream<Path> files = Files.walk(CONTENT)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = filesDir.toPath().resolve(CONTENT.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
