/*
 * Stand-in for the connection state of Nordic's ble-livedata library (not available to this
 * build); it replaces no.nordicsemi.android.ble.livedata.state.ConnectionState with the state
 * alone.
 */
package no.nordicsemi.android.ble.livedata.state;

import androidx.annotation.NonNull;

/**
 * One step of a BLE connection, as published by ObservableBleManager.getState().
 */
public class ConnectionState {

    public enum State { CONNECTING, INITIALIZING, READY, DISCONNECTING, DISCONNECTED }

    private final State state;

    public ConnectionState(@NonNull final State state) {
        this.state = state;
    }

    @NonNull
    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return state.name();
    }
}
