package com.brisalio.mederrtxservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixlano.smartguide.rtxserviceapi.RTXConfiguration;
import com.ixlano.smartguide.rtxserviceapi.RTXConfigurationException;
import com.ixlano.smartguide.rtxserviceapi.RTXFrequencyRange;
import com.ixlano.smartguide.rtxserviceapi.RTXMessageReceivedListener;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceAPI;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceConnectionException;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceEventListener;

/**
 * Group guide receiver: listens to the guide over the RTX radio on a channel. The RTX service is
 * bound while the screen exists; once it is ready the channel is set and, when started
 * automatically, listening on the headphones begins.
 */
public class GroupGuideReceiverActivity extends Activity implements RTXServiceEventListener, RTXMessageReceivedListener {
    private static final String TAG = "GroupGuideReceiver";

    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_AUTOMATIC = "automatic";

    private RTXServiceAPI rtxServiceAPI;

    /**
     * @param channel the radio channel, 1 to 40; RTXServiceAPI throws for any other
     * @param automatic true to start listening as soon as the service is ready
     */
    public static void start(Activity activity, int channel, boolean automatic) {
        Intent intent = new Intent(activity, GroupGuideReceiverActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        intent.putExtra(EXTRA_AUTOMATIC, automatic);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtxServiceAPI = new RTXServiceAPI(this, this, this);
        rtxServiceAPI.bindRTXService();
    }

    @Override
    protected void onDestroy() {
        rtxServiceAPI.unbindRTXService(false);
        super.onDestroy();
    }

    @Override
    public void onServiceReady() {
        try {
            rtxServiceAPI.changeChannel(getIntent().getIntExtra(EXTRA_CHANNEL, 1));
            if (getIntent().getBooleanExtra(EXTRA_AUTOMATIC, false)) {
                rtxServiceAPI.setRTXMode(RTXMode.LISTEN_HEADPHONES);
            }
        } catch (RTXConfigurationException | RTXServiceConnectionException e) {
            Log.e(TAG, "Could not set up the receiver: " + e.getMessage());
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
        Log.e(TAG, "RTX service refused a setting: " + errorMessage);
    }

    @Override
    public void onRSSIPackageReceived(int rssiValue) {
    }

    @Override
    public void onCommandReceived(byte[] bytes) {
    }
}
