package com.dorletro.pointme.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration;
import com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle;
import com.dorletro.pointme.sdk.ndk.PNMSubmodulesBridge;
import com.dorletro.pointme.sdk.offline.PNMDatabase;
import com.dorletro.pointme.sdk.offline.PNMDatabaseManager;
import com.dorletro.pointme.sdk.offline.config.PNMSDK;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

/** The host's part for the beacon SDK, and the device's compass, GPS, beacons and gateways. */
public final class SdkHost {
    private SdkHost() {
    }

    /** AppHost.prepare() (before the SDK's classes load: they read the backend's address once), the data module, a compass. */
    public static Application prepare() throws Exception {
        Application app = AppHost.prepare();
        reset();
        PNMSDK.INSTANCE.initDataModule(() -> app);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        return app;
    }

    /** Static state outlives a test: closes and forgets the SDK's database, empties the bridge, drops Nordic's scanner. */
    public static void reset() throws Exception {
        Lazy<?> db = (Lazy<?>) field(PNMDatabaseManager.class, "database$delegate").get(null);
        if (db.isInitialized()) {
            ((PNMDatabase) db.getValue()).close();
            field(db.getClass(), "_value").set(db, UNINITIALIZED_VALUE.INSTANCE);
            Class<?> initializer = Class.forName(PNMDatabaseManager.class.getName() + "$database$2");
            field(db.getClass(), "initializer").set(db, field(initializer, "INSTANCE").get(null));
        }
        PNMSubmodulesBridge.init(0);
        PNMSubmodulesBridge.setBleConfiguration(new PNMBleConfiguration(), 0, new PNMBleScanAngle[0]);
        field(BluetoothLeScannerCompat.class, "instance").set(null, null);
    }

    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Work arrives on OkHttp, sensor and Nordic threads: idles the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A GPS fix, delivered at the next idle. */
    public static void location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** A rotation vector: the device faces azimuth (degrees from north) at the given pitch. */
    public static void heading(double azimuth, double pitch) {
        double z = Math.toRadians(-azimuth) / 2, x = Math.toRadians(pitch) / 2;
        float[] q = {(float) (Math.cos(z) * Math.sin(x)), (float) (Math.sin(z) * Math.sin(x)),
                (float) (Math.sin(z) * Math.cos(x)), (float) (Math.cos(z) * Math.cos(x))};
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(q).setTimestamp(1)
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setAccuracy(3).build());
    }

    /** An advertisement: flags, the beacon service UUID, manufacturer data (company, uuid LE, beam), a name or none. */
    public static ScanResult advert(String address, String name, int uuid, int beam, int rssi) {
        String hex = "02010611077c6b5200a00ab001c0010709147c6b52" + String.format("06ff5900%02x%02x%02x", uuid & 0xFF, uuid >> 8, beam);
        if (name != null) {
            hex += String.format("%02x09", name.length() + 1) + HexFormat.of().formatHex(name.getBytes());
        }
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(HexFormat.of().parseHex(hex)), rssi, 0);
    }

    /** The platform scanner reports the advertisement to every running scan. */
    public static void receive(ScanResult result) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }

    /** A gateway: accepts connections; service 0x1802 with the readable, writable 0x2A06 holding 0. */
    public static void gateway(BluetoothDevice device) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic alert = new BluetoothGattCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        alert.setValue(new byte[] {0});
        service.addCharacteristic(alert);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
    }
}
