/*
 * Opens a screen that binds the RTX service for its lifetime and, once the service reports ready,
 * switches it to guide mode so the group can hear the guide. The activity is passed for all three
 * RTXServiceAPI arguments, serving as the context and as both listener types. Of the callbacks,
 * only onServiceReady acts; the rest log or do nothing. Binding in onCreate and unbinding in
 * onDestroy form a pair.
 */
package com.brisalio.mederrtxservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixlano.smartguide.rtxserviceapi.RTXConfiguration;
import com.ixlano.smartguide.rtxserviceapi.RTXFrequencyRange;
import com.ixlano.smartguide.rtxserviceapi.RTXMessageReceivedListener;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceAPI;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceConnectionException;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceEventListener;

/**
 * Group guide transmitter: the guide speaks to the group over the RTX radio. The RTX service is
 * bound while the screen exists and switched to guide mode once it is ready.
 */
public class GroupGuideTransmitterActivity extends Activity implements RTXServiceEventListener, RTXMessageReceivedListener {
    private static final String TAG = "GroupGuideTransmitter";

    /**
     * Created in onCreate and used by onServiceReady and onDestroy, so it must exist before the
     * service is bound.
     */
    private RTXServiceAPI rtxServiceAPI;

    /**
     * Unlike the receiver, this screen takes no extras: it sets no channel, only the mode.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GroupGuideTransmitterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtxServiceAPI = new RTXServiceAPI(this, this, this);
        rtxServiceAPI.bindRTXService();
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, while the activity is still intact.
        rtxServiceAPI.unbindRTXService(false);
        super.onDestroy();
    }

    @Override
    public void onServiceReady() {
        try {
            // Only the mode is set here. A failure is only logged, and nothing retries it.
            rtxServiceAPI.setRTXMode(RTXMode.GUIDE);
        } catch (RTXServiceConnectionException e) {
            Log.e(TAG, "Could not set up the transmitter: " + e.getMessage());
        }
    }

    @Override
    public void onServiceConnected() {
        Log.i(TAG, "RTX service connected.");
    }

    @Override
    public void onServiceDisconnected() {
        Log.i(TAG, "RTX service disconnected.");
    }

    @Override
    public void onServiceError(String message) {
        Log.e(TAG, "RTX service error: " + message);
    }

    @Override
    public void onRTXConfigurationReceived(RTXConfiguration configuration) {
    }

    @Override
    public void onFrequencyRangeReceived(RTXFrequencyRange frequencyRange) {
    }

    @Override
    public void onFirmwareReceived(String firmware) {
    }

    @Override
    public void onReplyErrorReceived(String errorMessage, byte[] configurationValue) {
        // Only the message is logged; the refused configuration bytes are not read.
        Log.e(TAG, "RTX service refused a setting: " + errorMessage);
    }

    @Override
    public void onRSSIPackageReceived(int rssiValue) {
    }

    @Override
    public void onCommandReceived(byte[] bytes) {
    }
}
