/*
 * Manages a BLE connection to a device that must expose a fixed service with a readable
 * characteristic, writes a fixed value to that characteristic, and publishes each completed read,
 * write or failed write as a LiveData status. On connection the library first calls
 * isRequiredServiceSupported, which fills bleGattCharsMap and sets supported. If that check
 * returns true, initialize enqueues a read of each stored characteristic. The map is emptied on
 * disconnect or service invalidation, so write() works only between a successful check and the
 * next disconnect, and reports FAILURE otherwise. All reads and writes share one callback object
 * that turns library results into CharacteristicDataStatus values.
 */
package com.dorletro.pointme.sdk.bleconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorletro.pointme.sdk.bleconnect.CharacteristicCallbackImpl.CharacteristicDataStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.livedata.ObservableBleManager;

public class ConnectManager extends ObservableBleManager {
    private final String SERVICE_UUID = "00001802-0000-1000-8000-00805f9b34fb".toLowerCase();
    private final String CHARACTERISTIC_UUID = "00002a06-0000-1000-8000-00805f9b34fb".toLowerCase();
    private final String VALUE_TO_WRITE = "1234";

    /**
     * Holds the last status set by the shared callback or by write(); it stays unset until the
     * first read, write or failure.
     */
    private final MutableLiveData<CharacteristicDataStatus> characteristicState = new MutableLiveData<>();

    /**
     * Maps each characteristic to its UUID string and holds at most the one entry stored by
     * isRequiredServiceSupported. That entry's value is null when the service lacks the
     * characteristic.
     */
    private final Map<String, BluetoothGattCharacteristic> bleGattCharsMap = new HashMap<>();
    /**
     * Holds the result of the last service check; shouldClearCacheWhenDisconnected reads it.
     */
    private boolean supported;

    public ConnectManager(@NonNull Context context) {
        super(context);
    }

    public final LiveData<CharacteristicDataStatus> getCharacteristicState() {
        return characteristicState;
    }

    @NonNull
    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback();
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // For a device that failed the check, the library clears its cached GATT services on
        // disconnect, so the next connection discovers them again instead of reusing the cached
        // set.
        return !supported;
    }

    private class BleManagerGattCallback extends BleManager.BleManagerGattCallback {

        @Override
        protected void initialize() {
            // The library calls this after isRequiredServiceSupported returns true, so each entry
            // here is non-null and readable. Each read result is published as RECEIVED.
            for (Map.Entry<String, BluetoothGattCharacteristic> bleGattCharEntry : bleGattCharsMap.entrySet()) {
                readCharacteristic(bleGattCharEntry.getValue()).with(characteristicCallback).enqueue();
            }
        }

        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // Get the Service object with match, which matches the specified UUID.service
            final BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE_UUID));

            // Get the Profile object with match, which matches the specified UUID.characteristic
            if (gattService != null) {
                bleGattCharsMap.clear();
                // The stored value may be null when the service lacks the characteristic; the loop
                // below treats that as unsupported.
                bleGattCharsMap.put(CHARACTERISTIC_UUID, gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID)));
            }

            // A missing service stores nothing (the map is emptied on disconnect), so the loop
            // below does not run and the device must count as unsupported from the start.
            boolean isSupported = gattService != null;

            for (Map.Entry<String, BluetoothGattCharacteristic> bleGattCharEntry : bleGattCharsMap.entrySet()) {
                final BluetoothGattCharacteristic bleGattCharacteristic = bleGattCharEntry.getValue();

                if (bleGattCharacteristic != null) {
                    // If there is the vital Profile object, check whether it has the required properties.
                    final int rxProperties = bleGattCharacteristic.getProperties();
                    // Tests the property flags bit by bit. For example, READ|WRITE gives a nonzero
                    // result and the characteristic passes, while a write-only characteristic
                    // gives 0 and fails.
                    isSupported = (rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) > 0;

                    // Return false if the characteristic is missing or does not have the read property.
                    if (isSupported) continue;
                }
                // Reached only for a null characteristic or a missing read property; one failing
                // entry makes the whole device unsupported.
                isSupported = false;
                break;
            }
            supported = isSupported;

            return supported;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Emptying the map here makes a later write() report FAILURE until the next successful
            // service check.
            bleGattCharsMap.clear();
        }

        @Override
        protected void onServicesInvalidated() {
            bleGattCharsMap.clear();
        }
    }

    public void write() {
        // An empty map means no service check has stored a characteristic since the last
        // disconnect or invalidation, so there is nothing to write to. LiveData.setValue must run
        // on the main thread, so this method must be called there.
        if (bleGattCharsMap.size() != 0) {
            for (Map.Entry<String, BluetoothGattCharacteristic> bleGattCharEntry : bleGattCharsMap.entrySet()) {
                // Catches the null value stored when the service lacks the characteristic.
                if (bleGattCharEntry.getValue() == null) {
                    characteristicState.setValue(CharacteristicDataStatus.FAILURE);
                    return;
                }
            }
            // Data.from turns the fixed string into the characteristic value. When the write
            // completes, the shared callback publishes SENT.
            writeCharacteristic(bleGattCharsMap.get(CHARACTERISTIC_UUID), Data.from(VALUE_TO_WRITE))
                    .with(characteristicCallback).enqueue();
        } else {
            characteristicState.setValue(CharacteristicDataStatus.FAILURE);
        }
    }

    /**
     * Shared by every read and write request; it records only which kind of transfer finished and
     * ignores the device and the payload.
     */
    private final CharacteristicCallbackImpl characteristicCallback = new CharacteristicCallbackImpl() {
        @Override
        public void onCharacteristicDataSent(@NonNull final BluetoothDevice device,
                                             @NonNull final Data data) {
            characteristicState.setValue(CharacteristicDataStatus.SENT);
        }

        @Override
        public void onCharacteristicDataReceived(@NonNull final BluetoothDevice device,
                                                 @NonNull final Data data) {
            characteristicState.setValue(CharacteristicDataStatus.RECEIVED);
        }
    };

}
