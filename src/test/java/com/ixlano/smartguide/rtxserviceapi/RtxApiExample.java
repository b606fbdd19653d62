package com.ixlano.smartguide.rtxserviceapi;

import static com.ixlano.smartguide.rtxserviceapi.RtxEvents.idle;

import com.ixlano.radiocom.SGRTAServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * RTXServiceAPI against the RTX service stand-in: binds, uses each call and prints what the
 * listeners received. Not a test: run it with
 * {@code mvn -B -ntp test -Dtest=RtxApiExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class RtxApiExample {
    @Test
    public void run() throws Exception {
        SGRTAServiceStandIn service = new SGRTAServiceStandIn();
        RtxEvents events = new RtxEvents();
        RTXServiceAPI api = RtxEvents.bound(service.getBinder(), events);
        api.changeChannel(12);
        api.setRTXMode(RTXMode.GUIDE);
        api.setRXVolume(7);
        api.setTXMicrophoneSettings(true, 4);
        api.setGuideMicrophoneMute(false);
        api.sendCommand("next stop".getBytes(StandardCharsets.UTF_8));
        api.requestRTXServiceConfiguration();
        idle();
        System.out.println("service got command: " + new String(service.getLastUserData(), StandardCharsets.UTF_8));
        service.sendRSSI(-61);
        service.sendFirmware("1.4.0");
        service.sendUserData("hello".getBytes(StandardCharsets.UTF_8));
        idle();
        api.unbindRTXService(true);
        events.log.forEach(line -> System.out.println("listener: " + line));
    }
}
