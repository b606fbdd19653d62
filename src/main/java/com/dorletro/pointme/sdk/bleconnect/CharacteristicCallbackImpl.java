/*
 * Adapts the BLE library's data-sent and data-received callbacks onto CharacteristicCallback. A
 * subclass implements only the two onCharacteristic methods, and one instance can be passed to
 * both read and write requests.
 */
package com.dorletro.pointme.sdk.bleconnect;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

public abstract class CharacteristicCallbackImpl implements  ProfileDataCallback, DataSentCallback, CharacteristicCallback  {
    /**
     * ConnectManager publishes SENT after a write, RECEIVED after a read, and FAILURE when write()
     * cannot issue a request.
     */
    public enum CharacteristicDataStatus { SENT, RECEIVED, FAILURE}

    @Override
    public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
        onCharacteristicDataSent(device, data);
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        onCharacteristicDataReceived(device, data);
    }
}
