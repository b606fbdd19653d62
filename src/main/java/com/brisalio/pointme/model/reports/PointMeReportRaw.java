package com.brisalio.pointme.model.reports;

/**
 * One report per received BLE package. The timecode fields are 0 for packages that carry none.
 */
public class PointMeReportRaw {

    public int uuid;
    public int rssi;
    public int hour;
    public int minute;
    public int second;
    public int frame;


    // Constructors

    public PointMeReportRaw(int uuid, int rssi, int hour, int minute, int second, int frame) {
        this.uuid = uuid;
        this.rssi = rssi;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.frame = frame;
    }

}
