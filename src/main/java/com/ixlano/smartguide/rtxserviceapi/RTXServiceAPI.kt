/*
 * Wraps a Messenger-based binding to a remote radio service, so that an app can change channel,
 * volume, microphone and mode settings, send short user commands and receive replies through two
 * listeners. The caller first calls bindRTXService; once the connection callback registers this
 * client and sets mBound, each setter builds a Message with a Bundle and passes it to sendMessage,
 * which rejects calls while unbound. Replies come back to IncomingHandler through
 * mClientMessenger, which is attached as replyTo. The handler decodes them by message code and
 * forwards them to the listeners. unbindRTXService releases the binding and can also stop the
 * service.
 */
package com.ixlano.smartguide.rtxserviceapi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * The type RTXServiceAPI, a collection of method to talk with an RTXService
 */
class RTXServiceAPI(
    private val mCtx: Context,
    private val mRTXServiceEventListener: RTXServiceEventListener,
    private val mRTXMessageReceivedListener: RTXMessageReceivedListener
) {

    /**
     * True only between onServiceConnected and a disconnect or unbind; sendMessage refuses every
     * message while it is false.
     */
    private var mBound: Boolean = false
    /** Set by bindRTXService and cleared by unbindRTXService: the binding stays registered until then. */
    private var mBindRequested: Boolean = false
    /**
     * Holds the service's Messenger, built from the IBinder on connect and cleared when the
     * service disconnects.
     */
    private var mServiceMessenger: Messenger? = null

    /**
     * Tracked only on this side and updated by setRTXMode; it starts at NONE, so sendCommand
     * rejects every command until a mode has been set.
     */
    private var mCurrentRTXMode: RTXMode = RTXMode.NONE

    /**
     * Its component is chosen once in init, so installing or removing a package later does not
     * change the target.
     */
    private val rtxServiceIntent: Intent = Intent()

    /**
     * Runs on the main thread when the system delivers the binding; it does nothing until
     * bindRTXService has been called.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mServiceMessenger = Messenger(service)
            // Registering first, with replyTo set to this client's Messenger, is what lets the
            // service address replies to IncomingHandler.
            val msg: Message = Message.obtain(null, RTXMessageEvent.MSG_REGISTER.value, 0, 0)
            msg.replyTo = mClientMessenger
            val data = Bundle()
            // Identifies this client to the service by the application package name plus a fixed
            // suffix.
            data.putString("clientName", mCtx.applicationContext.packageName + ".ServiceConnection")
            data.putInt("serviceMode",0x01)
            msg.data = data
            try{
                // A RemoteException here is only printed. The lines below still mark the
                // connection as bound.
                mServiceMessenger!!.send(msg)
            }catch(e:RemoteException){
                e.printStackTrace()
            }
            // The flag is set only after the register message has been sent, so setters still
            // throw until this callback has run.
            mBound = true
            mRTXServiceEventListener.onServiceConnected()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // The system calls this when the service process goes away. mBindRequested stays true,
            // so a later unbindRTXService still releases the registration.
            mServiceMessenger = null
            mBound = false
            mRTXServiceEventListener.onServiceDisconnected()
        }
    }

    /**
     * The handler holds this object through a WeakReference, so pending messages do not keep the
     * API object alive.
     */
    private val mMessageHandler = IncomingHandler(this)
    /**
     * Every outgoing message carries this Messenger as replyTo, so replies are routed to
     * mMessageHandler.
     */
    private val mClientMessenger: Messenger = Messenger(mMessageHandler)

    /**
     * The getPackageInfo(String, int) overload is deprecated on newer Android versions, hence the
     * suppression.
     */
    @Suppress("deprecation")
    private fun isPackageSG210Installed(): Boolean {
        return try {
            // Throws NameNotFoundException when the package is absent, which the catch turns into
            // false.
            mCtx.packageManager.getPackageInfo("com.ixlano.smartguide.sgmanager.sg210", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The alternate package is preferred whenever it is installed. Otherwise the intent targets
     * the standard package with the same service class.
     */
    init {
        //if is installed SG210, target SG210 service
        if(isPackageSG210Installed()){
            rtxServiceIntent.component = ComponentName("com.ixlano.smartguide.sgmanager.sg210","com.ixlano.radiocom.SGRTAService")
        }
        else{
            //target the standard one
            rtxServiceIntent.component = ComponentName("com.ixlano.smartguide.sgmanager","com.ixlano.radiocom.SGRTAService")
        }
    }

    /**
     * Bind the SGManager RTXService
     */
    fun bindRTXService() {
        // BIND_AUTO_CREATE creates the service if it is not running. Starting it as well keeps it
        // alive after unbinding unless stopService is requested.
        mCtx.bindService(rtxServiceIntent, mConnection, Context.BIND_AUTO_CREATE)
        // Whatever bindService returned, the connection is to be released by unbindService.
        mBindRequested = true
        //start the service too
        mCtx.startService(rtxServiceIntent)
    }

    /**
     * Unbind the service
     * @param stopService : if true, we want stop the service, otherwise the service will continue to work in background
     */
    fun unbindRTXService(stopService:Boolean) {
        // A second call is a no-op and does not repeat the disconnect callback. A binding not yet
        // connected, or whose service died, is still registered and is unbound too.
        if (mBindRequested) {
            // The binding is always released here, even if the service never connected or has
            // died.
            mCtx.unbindService(mConnection)
            mBindRequested = false
            // Clearing mBound here makes later setters throw at once instead of sending to a stale
            // messenger.
            mBound = false
            // When stopService is false, only this client's binding goes away and the started
            // service keeps running.
            if (stopService) {
                //stop service too - should kill it
                mCtx.stopService(rtxServiceIntent)
            }
            //force the connection callback in any case
            mRTXServiceEventListener.onServiceDisconnected()
        }
    }

    /**
     * Change channel
     * @param channel Channel number (1 to 40 min-max)
     */
    @Throws(RTXConfigurationException::class, RTXServiceConnectionException::class)
    fun changeChannel(channel: Int) {
        // The range is checked before anything is sent: 0 or 41 throws, while 1 and 40 go through.
        if(channel<1 || channel >40) throw RTXConfigurationException("Channel $channel is out of range")
        val msg: Message = Message.obtain(null, RTXMessageEvent.MSG_SET_CHANNEL.value, 0, 0)
        val params = Bundle()
        params.putInt("channel", channel)
        msg.data = params
        // Throws RTXServiceConnectionException when unbound, so the channel is not changed on the
        // service.
        sendMessage(msg)
    }

    /**
     * Set the RTX mode, see RTXMode for modes
     * @param rtxMode
     */
    @Throws(RTXServiceConnectionException::class)
    fun setRTXMode(rtxMode: RTXMode) {
        // The mode is sent as its integer value. The enum itself never crosses the process
        // boundary.
        val msg: Message = Message.obtain(null, RTXMessageEvent.MSG_SET_MODE.value, 0, 0)
        val params = Bundle()
        params.putInt("mode", rtxMode.value)
        msg.data = params
        // If sending throws, the line below is skipped and the locally tracked mode keeps its
        // previous value.
        sendMessage(msg)
        //save the mode
        mCurrentRTXMode = rtxMode
    }

    /**
     * Set the Rx device Volume (0 to 10)
     */
    @Throws(RTXConfigurationException::class, RTXServiceConnectionException::class)
    fun setRXVolume(volume: Int) {
        // Accepts 0 to 10 inclusive. For example, 11 throws before any message is built.
        if(volume<0 || volume >10) throw RTXConfigurationException("RX volume $volume is out of range")
        val msg: Message = Message.obtain(null, RTXMessageEvent.MSG_SET_RXVOLUME.value, 0, 0)
        val params = Bundle()
        params.putInt("volume", volume)
        msg.data = params
        sendMessage(msg)
    }

    /**
     * Set the TX microphone settings
     * @param noiseGate : if the noise gate is enabled or not
     * @param micSensitivity is the mic sensitivity (min 1 -> max 7)
     */
    @Throws(RTXServiceConnectionException::class)
    fun setTXMicrophoneSettings(noiseGate: Boolean, micSensitivity: Int) {
        // Sensitivity must be 1 to 7: 0 or 8 throws, and the noise gate flag is not checked.
        if(micSensitivity<1 || micSensitivity >7) throw RTXConfigurationException("TX mic sensitivity $micSensitivity is out of range")
        val msg: Message = Message.obtain(null, RTXMessageEvent.MSG_SET_MICSETTINGS.value, 0, 0)
        val params = Bundle()
        params.putBoolean("noisegate", noiseGate)
        params.putInt("micsense", micSensitivity)
        msg.data = params
        sendMessage(msg)
    }

    /* --GUIDE_MICROPHONE_MUTE-- */
    /**
     * Set the refused guide microphone actived in guide mode
     * @param mute : if true, the guide microphone ref will be muted, otherwise the microphone actived by the app will be the one referenced
     */
    @Throws(RTXServiceConnectionException::class)
    fun setGuideMicrophoneMute(mute:Boolean){
        // Sent with no mode check, regardless of mCurrentRTXMode.
        val msg:Message = Message.obtain(null,RTXMessageEvent.MSG_SET_GUIDEMUTE.value,0,0)
        val params = Bundle()
        params.putBoolean("mute",mute)
        msg.data = params
        sendMessage(msg)
    }

    /**
     * Send command in the right RTXMode
     * @param command is the command to send (max 80 bytes)
     */
    @Throws(RTXConfigurationException::class, RTXServiceConnectionException::class)
    fun sendCommand(command: ByteArray) {
        //the command is sent only in the right mode
        if (
            (mCurrentRTXMode != RTXMode.COMMAND_SEND) &&
            (mCurrentRTXMode != RTXMode.SPEAK_EXTERNAL_MIC) &&
            (mCurrentRTXMode != RTXMode.SPEAK_INTERNAL_MIC) &&
            (mCurrentRTXMode != RTXMode.GUIDE)
        ) throw RTXConfigurationException("Error sending command $command: not in the right RTX mode")
        // The size limit depends on the mode. COMMAND_SEND allows up to 80 bytes, so an 81-byte
        // array throws.
        if (mCurrentRTXMode == RTXMode.COMMAND_SEND && command.size > 80) throw RTXConfigurationException("Error sending command $command: it is longer than 80 bytes")
        // The speak and guide modes allow only 16 bytes: 16 bytes are sent, 17 throw.
        if (((mCurrentRTXMode == RTXMode.SPEAK_EXTERNAL_MIC) || (mCurrentRTXMode == RTXMode.SPEAK_INTERNAL_MIC) || mCurrentRTXMode == RTXMode.GUIDE) && command.size > 16) throw RTXConfigurationException(
            "Error sending command $command: it is longer than 16 bytes"
        )
        // The bytes travel under the "data" key. Received user data arrives under the same code
        // and key in IncomingHandler.
        val msg: Message = Message.obtain(null, RTXMessageEvent.MSG_USER_DATA.value, 0, 0)
        val params = Bundle()
        params.putByteArray("data", command)
        msg.data = params
        sendMessage(msg)
    }

    /**
     * Request RTXConfiguration
     */
    fun requestRTXServiceConfiguration(){
        // The request carries no payload. The answer comes back as MSG_REPLY_RTXCONFIGURATION and
        // reaches onRTXConfigurationReceived.
        val msg = Message.obtain(null,RTXMessageEvent.MSG_GET_RTXCONFIGURATION.value,0,0)
        sendMessage(msg)
    }

    /**
     * All setters pass through here, which sets replyTo again so that every reply returns to this
     * client.
     */
    private fun sendMessage(message: Message) {
        // Checks the local flag rather than the messenger, so a message sent before connection or
        // after unbind throws instead of being dropped.
        if (!mBound) throw RTXServiceConnectionException("Can not send message $message: service is not bound")
        try {
            message.replyTo = mClientMessenger
            mServiceMessenger!!.send(message)
        } catch (e: RemoteException) {
            // The RemoteException is wrapped, so callers see only RTXServiceConnectionException
            // for both an unbound service and a failed send.
            throw RTXServiceConnectionException("Can not send message $message: service connection error")
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that constructs RTXServiceAPI.
     */
    private class IncomingHandler(connectorRTX: RTXServiceAPI) :
        Handler() {
        private val mConnectorRTX: WeakReference<RTXServiceAPI> = WeakReference(connectorRTX)

        override fun handleMessage(msg: Message) {
            // Once the API object has been garbage collected, incoming messages are silently
            // ignored.
            val connectorRTX: RTXServiceAPI = mConnectorRTX.get() ?: return
            when (msg.what) {
                RTXMessageEvent.MSG_REGISTER_REPLY.value -> {
                    //registered as client, nothing to do
                }
                RTXMessageEvent.MSG_SERVICE_READY.value -> {
                    //SERVICE READY, DIRECTLY THE CALLBACK
                    connectorRTX.mRTXServiceEventListener.onServiceReady()
                }
                RTXMessageEvent.MSG_SERVICE_ERROR.value -> {
                    // A missing "error" key gives an empty string, so listeners never receive
                    // null.
                    val data: String = msg.data.getString("error", "")
                    connectorRTX.mRTXServiceEventListener.onServiceError(data)
                }
                RTXMessageEvent.MSG_SIMPLE_REPLY_ERROR.value -> {
                    val data: String = msg.data.getString("error", "")
                    // This byte array can be null and is passed on as is, unlike user data below.
                    val byteArray: ByteArray? = msg.data.getByteArray("data")
                    connectorRTX.mRTXMessageReceivedListener.onReplyErrorReceived(data,byteArray)
                }
                RTXMessageEvent.MSG_USER_DATA.value -> {
                    var data: ByteArray? = msg.data.getByteArray("data")
                    // Missing user data becomes an empty array, so onCommandReceived always gets a
                    // non-null value.
                    if (data == null) data = ByteArray(0)
                    connectorRTX.mRTXMessageReceivedListener.onCommandReceived(data)
                }
                RTXMessageEvent.MSG_REPLY_FIRMWARE.value -> {
                    val data: String = msg.data.getString("data", "")
                    connectorRTX.mRTXMessageReceivedListener.onFirmwareReceived(data)
                }
                RTXMessageEvent.MSG_RSSI.value -> {
                    // A missing "data" key gives 0 rather than an error.
                    val data: Int = msg.data.getInt("data", 0)
                    connectorRTX.mRTXMessageReceivedListener.onRSSIPackageReceived(data)
                }
                RTXMessageEvent.MSG_REPLY_FREQUENCYRANGE.value -> {
                    val data: Int = msg.data.getInt("data", 0)
                    // Only an exact match with F823's value selects F823. Every other value,
                    // including the default 0 for a missing key, maps to F863 unless F823's value
                    // is itself 0.
                    val frequencyRange: RTXFrequencyRange =
                        if (data == RTXFrequencyRange.F823.value) RTXFrequencyRange.F823 else RTXFrequencyRange.F863
                    connectorRTX.mRTXMessageReceivedListener.onFrequencyRangeReceived(
                        frequencyRange
                    )
                }
                RTXMessageEvent.MSG_REPLY_RTXCONFIGURATION.value -> {
                    val data: String = msg.data.getString("data", "")
                    // Starts from the default configuration, so an empty payload or a parse
                    // failure still produces a callback.
                    var rtxConfiguration:RTXConfiguration = RTXConfiguration()
                    // An empty or missing "data" string skips parsing and delivers the default
                    // configuration.
                    if(data!="") {
                        try{
                            //JSON PARSING VALUE
                            val rtxConfJson = JSONObject(data)
                            val externalMic:Boolean = rtxConfJson.getBoolean("externalMic")
                            val micNoiseGate:Boolean = rtxConfJson.getBoolean("micNoiseGate")
                            val micSensitivity:Int = rtxConfJson.getInt("micSensitivity")
                            val rtxChannel:Int = rtxConfJson.getInt("rtxChannel")
                            val rtxModeString:String = rtxConfJson.getString("rtxMode")
                            val rtxPathString:String = rtxConfJson.getString("rtxPath")
                            // An unrecognised path string falls back to ANALOG rather than
                            // failing.
                            val rtxPath:RTXPath = when(rtxPathString){
                                "ANALOG" -> RTXPath.ANALOG
                                "DIGITAL" -> RTXPath.DIGITAL
                                else -> {
                                    RTXPath.ANALOG
                                }
                            }
                            // Matching is by exact upper-case name, and any unknown string maps to
                            // NONE.
                            val rtxMode:RTXMode = when(rtxModeString){
                                "LISTEN_SPEAKER_FRONT" -> RTXMode.LISTEN_SPEAKER_FRONT
                                "LISTEN_SPEAKER_BACK" -> RTXMode.LISTEN_SPEAKER_BACK
                                "SPEAK_INTERNAL_MIC" -> RTXMode.SPEAK_INTERNAL_MIC
                                "COMMAND_RECEIVE" -> RTXMode.COMMAND_RECEIVE
                                "NONE" -> RTXMode.NONE
                                "COMMAND_SEND" -> RTXMode.COMMAND_SEND
                                "GUIDE" -> RTXMode.GUIDE
                                "LISTEN_HEADPHONES" -> RTXMode.LISTEN_HEADPHONES
                                "SPEAK_EXTERNAL_MIC" -> RTXMode.SPEAK_EXTERNAL_MIC
                                else -> RTXMode.NONE
                            }
                            // Built only after every field has been read, so a missing key leaves
                            // the whole default in place rather than a partly filled
                            // configuration.
                            rtxConfiguration = RTXConfiguration(rtxMode,rtxChannel,rtxPath,micSensitivity,micNoiseGate,externalMic)
                        }catch (e:JSONException){
                            // A malformed or incomplete JSON payload is only logged, and the
                            // default configuration is still delivered.
                            Log.e("RTXServiceAPI","Error in JSON " + e.message)
                        }
                    }
                    // Only reports the configuration. It does not update mCurrentRTXMode, so
                    // sendCommand still relies on the last setRTXMode call.
                    connectorRTX.mRTXMessageReceivedListener.onRTXConfigurationReceived(rtxConfiguration)

                }
                else -> super.handleMessage(msg)
            }
        }
    }

}
