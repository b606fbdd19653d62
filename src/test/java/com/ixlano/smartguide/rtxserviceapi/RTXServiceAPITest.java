/*
 * Tests RTXServiceAPI bound through RtxEvents.bound to the binder of an SGRTAServiceStandIn, with
 * one RtxEvents logging every listener callback as a line. Requests and replies travel as messages
 * on the main looper, so each check runs idle() first. The tests cover settings reaching the
 * service and service events reaching the listeners. They also cover range and mode checks that
 * throw RTXConfigurationException and leave the service unchanged, fallbacks when a configuration
 * reply names an unknown mode or path, and RTXServiceConnectionException from an API that is not
 * bound.
 */
package com.ixlano.smartguide.rtxserviceapi;

import static com.ixlano.smartguide.rtxserviceapi.RtxEvents.bound;
import static com.ixlano.smartguide.rtxserviceapi.RtxEvents.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ixlano.radiocom.SGRTAServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTXServiceAPITest {
    private final RtxEvents events = new RtxEvents();
    private final SGRTAServiceStandIn service = new SGRTAServiceStandIn();

    @Test
    public void bindsSetsAndHearsTheService() throws Exception {
        RTXServiceAPI api = bound(service.getBinder(), events);
        // Binding alone logs connected, then ready.
        assertEquals(List.of("connected", "ready"), events.log);
        api.changeChannel(40);
        api.setRTXMode(RTXMode.COMMAND_SEND);
        api.setRXVolume(10);
        api.setTXMicrophoneSettings(true, 1);
        api.setGuideMicrophoneMute(true);
        api.sendCommand(new byte[] {1, 2, 3});
        api.requestRTXServiceConfiguration();
        idle();
        // COMMAND_SEND arrives at the service as mode 30, and setTXMicrophoneSettings(true, 1)
        // sets the noise gate and sensitivity 1.
        assertEquals(List.of(40, 30, 10, 1, true, true), List.of(service.getChannel(), service.getMode(),
                service.getRXVolume(), service.getMicSensitivity(), service.isNoiseGate(), service.isGuideMute()));
        assertArrayEquals(new byte[] {1, 2, 3}, service.getLastUserData());

        service.sendRSSI(-70);
        service.sendFrequencyRange(823);
        service.sendFirmware("2.1");
        service.sendServiceError("radio off");
        service.sendReplyError("bad", new byte[] {9});
        service.sendUserData(new byte[] {4, 5});
        idle();
        // The config line answers requestRTXServiceConfiguration; range 823 prints as F823, and
        // byte arrays print through Arrays.toString.
        assertEquals(List.of("connected", "ready",
                "config " + new RTXConfiguration(RTXMode.COMMAND_SEND, 40, RTXPath.ANALOG, 1, true, true),
                "rssi -70", "range F823", "firmware 2.1", "error radio off", "replyError bad [9]", "command [4, 5]"),
                events.log);
    }

    @Test
    public void outOfRangeSettingsThrowBeforeSending() {
        RTXServiceAPI api = bound(service.getBinder(), events);
        assertThrows(RTXConfigurationException.class, () -> api.changeChannel(0));
        assertThrows(RTXConfigurationException.class, () -> api.changeChannel(41));
        assertThrows(RTXConfigurationException.class, () -> api.setRXVolume(-1));
        assertThrows(RTXConfigurationException.class, () -> api.setRXVolume(11));
        assertThrows(RTXConfigurationException.class, () -> api.setTXMicrophoneSettings(true, 0));
        assertThrows(RTXConfigurationException.class, () -> api.setTXMicrophoneSettings(true, 8));
        idle();
        // The service still holds its starting values, channel 1, volume 5, sensitivity 7 and
        // noise gate off, since every rejected call sent nothing.
        assertEquals(List.of(1, 5, 7, false), List.of(service.getChannel(), service.getRXVolume(),
                service.getMicSensitivity(), service.isNoiseGate()));
    }

    @Test
    public void commandsNeedTheirModeAndLength() throws Exception {
        RTXServiceAPI api = bound(service.getBinder(), events);
        // With no mode set, and in LISTEN_HEADPHONES, any command throws; COMMAND_SEND takes up to
        // 80 bytes, so 81 throws.
        assertThrows(RTXConfigurationException.class, () -> api.sendCommand(new byte[1]));
        api.setRTXMode(RTXMode.LISTEN_HEADPHONES);
        assertThrows(RTXConfigurationException.class, () -> api.sendCommand(new byte[1]));
        api.setRTXMode(RTXMode.COMMAND_SEND);
        assertThrows(RTXConfigurationException.class, () -> api.sendCommand(new byte[81]));
        api.sendCommand(new byte[80]);
        idle();
        assertEquals(80, service.getLastUserData().length);
        // In the two speak modes and GUIDE the limit is 16 bytes: 17 throws and 16 is delivered.
        for (RTXMode mode : new RTXMode[] {RTXMode.SPEAK_INTERNAL_MIC, RTXMode.SPEAK_EXTERNAL_MIC, RTXMode.GUIDE}) {
            api.setRTXMode(mode);
            assertThrows(RTXConfigurationException.class, () -> api.sendCommand(new byte[17]));
            byte[] command = new byte[16];
            // The first byte is set to the mode's value so each delivered command differs from the
            // one before.
            command[0] = (byte) mode.getValue();
            api.sendCommand(command);
            idle();
            assertArrayEquals(command, service.getLastUserData());
        }
    }

    @Test
    public void unknownModeAndPathInTheConfigurationFallBack() throws Exception {
        // Captures replyTo from the first message the API sends on binding, so the test can send
        // configuration replies straight to the API's client messenger.
        Messenger[] client = new Messenger[1];
        bound(new Messenger(new Handler(Looper.getMainLooper(), m -> {
            client[0] = m.replyTo;
            return true;
        })).getBinder(), events);
        // Configuration reply template; the loop fills in mode and path, and the last reply
        // carries only rtxChannel.
        String conf = "{externalMic:false,micNoiseGate:true,micSensitivity:3,rtxChannel:12,rtxMode:%s,rtxPath:%s}";
        for (String json : new String[] {String.format(conf, "BOGUS", "DIGITAL"), String.format(conf, "GUIDE", "BOGUS"),
                "{rtxChannel:12}"}) {
            Message reply = Message.obtain(null, RTXMessageEvent.MSG_REPLY_RTXCONFIGURATION.getValue());
            Bundle data = new Bundle();
            data.putString("data", json);
            reply.setData(data);
            client[0].send(reply);
        }
        idle();
        // An unknown mode becomes NONE with path DIGITAL kept, and an unknown path becomes ANALOG.
        // A reply with only rtxChannel prints as the no-argument RTXConfiguration. No "ready"
        // appears, because this handler never answers.
        assertEquals(List.of("connected",
                "config " + new RTXConfiguration(RTXMode.NONE, 12, RTXPath.DIGITAL, 3, true, false),
                "config " + new RTXConfiguration(RTXMode.GUIDE, 12, RTXPath.ANALOG, 3, true, false),
                "config " + new RTXConfiguration()), events.log);
    }

    @Test
    public void unboundCallsThrowAndUnbindingReportsOnce() {
        // Never bound, so the first call throws instead of sending.
        RTXServiceAPI unbound = new RTXServiceAPI(RuntimeEnvironment.getApplication(), events, events);
        assertThrows(RTXServiceConnectionException.class, () -> unbound.changeChannel(5));

        RTXServiceAPI api = bound(service.getBinder(), events);
        api.unbindRTXService(true);
        // A second unbind reports nothing more: "disconnected" appears once.
        api.unbindRTXService(true);
        idle();
        assertEquals(List.of("connected", "ready", "disconnected"), events.log);
        // Unbinding with true also stops the service component.
        assertEquals("com.ixlano.radiocom.SGRTAService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertThrows(RTXServiceConnectionException.class, () -> api.setGuideMicrophoneMute(true));
        assertThrows(RTXServiceConnectionException.class, api::requestRTXServiceConfiguration);

        // Unbound before the service connected: the binding is released all the same.
        RTXServiceAPI early = new RTXServiceAPI(RuntimeEnvironment.getApplication(), events, events);
        early.bindRTXService();
        early.unbindRTXService(false);
        // Two released connections: one from api above, and one from early, which is unbound
        // before any connection callback.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
