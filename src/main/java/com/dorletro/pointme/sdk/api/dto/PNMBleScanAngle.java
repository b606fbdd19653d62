package com.dorletro.pointme.sdk.api.dto;

/**
 * One beam of a beacon: its id as sent in the BLE package and its angles in degrees.
 */
public class PNMBleScanAngle {
    public int id;
    public int start;
    public int end;
    public int mid;

    @Override
    public String toString() {
        return "PNMBleScanAngle{" +
                "id=" + id +
                ", start=" + start +
                ", end=" + end +
                ", mid=" + mid +
                '}';
    }
}
