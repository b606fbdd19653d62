package com.brisalio.autour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows whether the device is plugged in to power and tells its listeners when that changes.
 * Registered at run time by LoaderMediator.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    public interface Listener {
        void onPowerConnectionChanged(boolean isPluggedIn);
    }

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean pluggedIn;

    /**
     * @param pluggedIn the state when the receiver starts listening
     */
    public PowerConnectionReceiver(boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            pluggedIn = true;
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            pluggedIn = false;
        } else {
            return;
        }

        for (Listener l : listeners) {
            l.onPowerConnectionChanged(pluggedIn);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }
}
