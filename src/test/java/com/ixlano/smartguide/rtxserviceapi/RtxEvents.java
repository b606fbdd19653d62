/*
 * Test helper for the RTX tests. bound registers a binder for the service component with
 * Robolectric, then builds an RTXServiceAPI that reports to one RtxEvents as both event and
 * message listener. It binds the API and runs the main looper before returning, so connection
 * callbacks are already logged. Each listener method appends one line to log, which tests compare
 * in order.
 */
package com.ixlano.smartguide.rtxserviceapi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records what the RTX listeners receive, one line an event; binds an RTXServiceAPI to a binder. */
class RtxEvents implements RTXServiceEventListener, RTXMessageReceivedListener {
    final List<String> log = new ArrayList<>();

    /** The RTX service answers binds with this binder; unbinding calls no onServiceDisconnected, as on a device. */
    static RTXServiceAPI bound(IBinder binder, RtxEvents events) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.ixlano.smartguide.sgmanager", "com.ixlano.radiocom.SGRTAService"), binder);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        RTXServiceAPI api = new RTXServiceAPI(app, events, events);
        api.bindRTXService();
        // Without this run of the looper, "connected" and "ready" would not yet be in the log when
        // bound returns.
        idle();
        return api;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now, and does not advance the clock for delayed
        // ones.
        shadowOf(getMainLooper()).idle();
    }

    public void onServiceConnected() { log.add("connected"); }
    public void onServiceDisconnected() { log.add("disconnected"); }
    public void onServiceReady() { log.add("ready"); }
    public void onServiceError(String message) { log.add("error " + message); }
    public void onRTXConfigurationReceived(RTXConfiguration c) { log.add("config " + c); }
    public void onFrequencyRangeReceived(RTXFrequencyRange range) { log.add("range " + range); }
    public void onFirmwareReceived(String firmware) { log.add("firmware " + firmware); }
    public void onReplyErrorReceived(String error, byte[] value) { log.add("replyError " + error + " " + Arrays.toString(value)); }
    public void onRSSIPackageReceived(int rssi) { log.add("rssi " + rssi); }
    public void onCommandReceived(byte[] bytes) { log.add("command " + Arrays.toString(bytes)); }
}
