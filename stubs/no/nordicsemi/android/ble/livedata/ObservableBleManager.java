/*
 * Stand-in for Nordic's ble-livedata library (not available to this build); it replaces
 * no.nordicsemi.android.ble.livedata.ObservableBleManager with a BleManager whose connection
 * state is published as LiveData.
 */
package no.nordicsemi.android.ble.livedata;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * A BleManager that keeps its connection state in LiveData, fed by its own ConnectionObserver.
 * The observer is called on the manager's callback thread, the main thread for this constructor.
 * Nothing is published before the first connection event.
 */
public abstract class ObservableBleManager extends BleManager {

    private final MutableLiveData<ConnectionState> state = new MutableLiveData<>();

    public ObservableBleManager(@NonNull final Context context) {
        super(context);
        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull final BluetoothDevice device) {
                state.setValue(new ConnectionState(ConnectionState.State.CONNECTING));
            }

            @Override
            public void onDeviceConnected(@NonNull final BluetoothDevice device) {
                // Connected, but services are still being discovered and initialised.
                state.setValue(new ConnectionState(ConnectionState.State.INITIALIZING));
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull final BluetoothDevice device, final int reason) {
                state.setValue(new ConnectionState(ConnectionState.State.DISCONNECTED));
            }

            @Override
            public void onDeviceReady(@NonNull final BluetoothDevice device) {
                state.setValue(new ConnectionState(ConnectionState.State.READY));
            }

            @Override
            public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
                state.setValue(new ConnectionState(ConnectionState.State.DISCONNECTING));
            }

            @Override
            public void onDeviceDisconnected(@NonNull final BluetoothDevice device, final int reason) {
                state.setValue(new ConnectionState(ConnectionState.State.DISCONNECTED));
            }
        });
    }

    @NonNull
    public final LiveData<ConnectionState> getState() {
        return state;
    }
}
