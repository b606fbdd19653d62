/*
 * Stand-in for the RTX service app: another app on the device (package com.ixlano.smartguide.sgmanager,
 * service com.ixlano.radiocom.SGRTAService) that drives the radio adapter and that RTXServiceAPI binds.
 * It replaces that service's Messenger: it answers RTXServiceAPI's messages from its own state
 * (register, set channel / mode / RX volume / mic settings / guide mute, user data, configuration
 * request) and can send the service's own events (RSSI, frequency range, firmware, errors, user data)
 * to the registered client. Its handler runs on the main looper. Hand getBinder() to the binding
 * (e.g. Robolectric's ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.ixlano.radiocom;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SGRTAServiceStandIn {
    private static final String TAG = "SGRTAServiceStandIn";

    // Requests from the client
    private static final int MSG_REGISTER = 0;
    private static final int MSG_SET_CHANNEL = 3;
    private static final int MSG_SET_MODE = 4;
    private static final int MSG_SET_RXVOLUME = 5;
    private static final int MSG_USER_DATA = 7;
    private static final int MSG_GET_RTXCONFIGURATION = 16;
    private static final int MSG_SET_MICSETTINGS = 19;
    private static final int MSG_SET_GUIDEMUTE = 21;

    // Events and replies to the client
    private static final int MSG_SERVICE_READY = 100;
    private static final int MSG_SERVICE_ERROR = 101;
    private static final int MSG_REGISTER_REPLY = 102;
    private static final int MSG_SIMPLE_REPLY_ERROR = 103;
    private static final int MSG_RSSI = 104;
    private static final int MSG_REPLY_FREQUENCYRANGE = 105;
    private static final int MSG_REPLY_RTXCONFIGURATION = 106;
    private static final int MSG_REPLY_FIRMWARE = 107;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));

    private Messenger client;
    private String clientName;
    private int channel = 1;
    private int mode = 0;
    private int rxVolume = 5;
    private boolean noiseGate = false;
    private int micSensitivity = 7;
    private boolean externalMic = true;
    private String rtxPath = "ANALOG";
    private boolean guideMute = false;
    private byte[] lastUserData;

    /**
     * The binder a client binds to, the one of the service's Messenger.
     */
    public IBinder getBinder() {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case MSG_REGISTER:
                client = msg.replyTo;
                clientName = data.getString("clientName");
                send(MSG_REGISTER_REPLY, new Bundle());
                send(MSG_SERVICE_READY, new Bundle());
                return true;
            case MSG_SET_CHANNEL:
                channel = data.getInt("channel", channel);
                return true;
            case MSG_SET_MODE:
                mode = data.getInt("mode", mode);
                return true;
            case MSG_SET_RXVOLUME:
                rxVolume = data.getInt("volume", rxVolume);
                return true;
            case MSG_SET_MICSETTINGS:
                noiseGate = data.getBoolean("noisegate", noiseGate);
                micSensitivity = data.getInt("micsense", micSensitivity);
                return true;
            case MSG_SET_GUIDEMUTE:
                guideMute = data.getBoolean("mute", guideMute);
                return true;
            case MSG_USER_DATA:
                byte[] bytes = data.getByteArray("data");
                // Copied, as a message crossing to another process would be.
                lastUserData = bytes == null ? null : bytes.clone();
                return true;
            case MSG_GET_RTXCONFIGURATION:
                Bundle reply = new Bundle();
                reply.putString("data", configurationJson());
                send(MSG_REPLY_RTXCONFIGURATION, reply);
                return true;
            default:
                Log.w(TAG, "Unhandled message " + msg.what);
                return false;
        }
    }

    private String configurationJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("externalMic", externalMic);
            json.put("micNoiseGate", noiseGate);
            json.put("micSensitivity", micSensitivity);
            json.put("rtxChannel", channel);
            json.put("rtxMode", modeName(mode));
            json.put("rtxPath", rtxPath);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error building configuration " + e.getMessage());
            return "";
        }
    }

    private static String modeName(int mode) {
        switch (mode) {
            case 10: return "SPEAK_INTERNAL_MIC";
            case 11: return "SPEAK_EXTERNAL_MIC";
            case 20: return "LISTEN_SPEAKER_FRONT";
            case 21: return "LISTEN_SPEAKER_BACK";
            case 22: return "LISTEN_HEADPHONES";
            case 30: return "COMMAND_SEND";
            case 31: return "COMMAND_RECEIVE";
            case 32: return "GUIDE";
            case 99: return "MIC_LOOPBACK";
            default: return "NONE";
        }
    }

    /**
     * Sends a message to the registered client; false when no client is registered or the send failed.
     */
    private boolean send(int what, Bundle data) {
        if (client == null) return false;
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            client.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Can not reach client " + clientName + ": " + e.getMessage());
            return false;
        }
    }

    /** Signal strength event (MSG_RSSI). */
    public boolean sendRSSI(int rssi) {
        Bundle data = new Bundle();
        data.putInt("data", rssi);
        return send(MSG_RSSI, data);
    }

    /** Frequency range in MHz, 823 or 863 (MSG_REPLY_FREQUENCYRANGE). */
    public boolean sendFrequencyRange(int frequencyRange) {
        Bundle data = new Bundle();
        data.putInt("data", frequencyRange);
        return send(MSG_REPLY_FREQUENCYRANGE, data);
    }

    /** Firmware string of the adapter (MSG_REPLY_FIRMWARE). */
    public boolean sendFirmware(String firmware) {
        Bundle data = new Bundle();
        data.putString("data", firmware);
        return send(MSG_REPLY_FIRMWARE, data);
    }

    /** Service error (MSG_SERVICE_ERROR). */
    public boolean sendServiceError(String error) {
        Bundle data = new Bundle();
        data.putString("error", error);
        return send(MSG_SERVICE_ERROR, data);
    }

    /** Error reply with the value that was going to be configured, or none (MSG_SIMPLE_REPLY_ERROR). */
    public boolean sendReplyError(String error, byte[] value) {
        Bundle data = new Bundle();
        data.putString("error", error);
        if (value != null) data.putByteArray("data", value);
        return send(MSG_SIMPLE_REPLY_ERROR, data);
    }

    /** User data received over the radio (MSG_USER_DATA). */
    public boolean sendUserData(byte[] bytes) {
        Bundle data = new Bundle();
        data.putByteArray("data", bytes);
        return send(MSG_USER_DATA, data);
    }

    public int getChannel() {
        return channel;
    }

    public int getMode() {
        return mode;
    }

    public int getRXVolume() {
        return rxVolume;
    }

    public boolean isNoiseGate() {
        return noiseGate;
    }

    public int getMicSensitivity() {
        return micSensitivity;
    }

    public boolean isGuideMute() {
        return guideMute;
    }

    public byte[] getLastUserData() {
        return lastUserData;
    }
}
