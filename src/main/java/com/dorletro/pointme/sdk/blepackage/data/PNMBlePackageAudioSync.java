package com.dorletro.pointme.sdk.blepackage.data;

/**
 * One parsed advertisement of an audio-sync beacon: its uuid, the timecode it carries
 * (hour, minute, second, frame) and the RSSI it was received with.
 */
public class PNMBlePackageAudioSync {
    public int uuid;
    public int hour;
    public int minute;
    public int second;
    public int frame;
    public int rssi;

    public PNMBlePackageAudioSync(int uuid, int hour, int minute, int second, int frame, int rssi) {
        this.uuid = uuid;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.frame = frame;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "PNMBlePackageAudioSync{" +
                "uuid=" + uuid +
                ", hour=" + hour +
                ", minute=" + minute +
                ", second=" + second +
                ", frame=" + frame +
                ", rssi=" + rssi +
                '}';
    }
}
