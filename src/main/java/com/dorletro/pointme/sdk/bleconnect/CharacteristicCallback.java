/*
 * Receives notice that data was written to or read from a device characteristic;
 * CharacteristicCallbackImpl routes the BLE library's callbacks into these two methods.
 */
package com.dorletro.pointme.sdk.bleconnect;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;

public interface CharacteristicCallback {
    void onCharacteristicDataSent(@NonNull final BluetoothDevice device,
                                  @NonNull final Data data);

    void onCharacteristicDataReceived(@NonNull final BluetoothDevice device,
                                      @NonNull final Data data);
}
