package com.brisalio.autour;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Singleton holding the app-wide receivers. The power receiver is registered on the application
 * context when the instance is built and stays registered for the life of the process.
 */
public class LoaderMediator {

    private static LoaderMediator instance;

    public final PowerConnectionReceiver powerConnectionReceiver;

    private LoaderMediator() {
        Context context = AutourApplication.getInstance().getApplicationContext();

        // The sticky battery broadcast gives the state before the first change arrives; without
        // one the device counts as unplugged.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean pluggedIn = batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        powerConnectionReceiver = new PowerConnectionReceiver(pluggedIn);

        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(powerConnectionReceiver, powerFilter);
    }

    public static LoaderMediator get() {
        if (instance == null) {
            instance = new LoaderMediator();
        }
        return instance;
    }
}
