/*
 * Holds a snapshot of how one POI stood against the device in the last calculation. All fields are
 * final, set once by the constructor and only read afterwards.
 */
package com.dorletro.pointme.sdk.data;

import com.dorletro.pointme.sdk.api.dto.PNMPoi;

/**
 * How one POI stood during the last calculation. Both range differences are >= 0 when the device
 * is inside the POI's ring; the relative bearing is in (-180, 180], 0 meaning straight ahead.
 */
public class PNMPointScanResult {
    private final PNMPoi poi;
    private final double rangeFromDif;
    /**
     * Example: a POI with range 10 to 50 m seen from 30 m gives rangeFromDif 20 and rangeToDif 20;
     * from 60 m, rangeToDif is -10, outside the ring.
     */
    private final double rangeToDif;
    private final double absoluteBearing;
    /**
     * A point at absolute bearing 350 seen with heading 10 is stored as -20, not 340.
     */
    private final double relativeBearing;

    public PNMPointScanResult(PNMPoi poi, double rangeFromDif, double rangeToDif, double absoluteBearing, double relativeBearing) {
        this.poi = poi;
        this.rangeFromDif = rangeFromDif;
        this.rangeToDif = rangeToDif;
        this.absoluteBearing = absoluteBearing;
        this.relativeBearing = relativeBearing;
    }

    public PNMPoi getPoi() {
        return poi;
    }

    public double getRangeFromDif() {
        return rangeFromDif;
    }

    public double getRangeToDif() {
        return rangeToDif;
    }

    public double getAbsoluteBearing() {
        return absoluteBearing;
    }

    public double getRelativeBearing() {
        return relativeBearing;
    }

    @Override
    public String toString() {
        // Reads poi.getUuid(), so a null poi throws NullPointerException here.
        return "PNMPointScanResult{" +
                "poi=" + poi.getUuid() +
                ", rangeFromDif=" + rangeFromDif +
                ", rangeToDif=" + rangeToDif +
                ", absoluteBearing=" + absoluteBearing +
                ", relativeBearing=" + relativeBearing +
                '}';
    }
}
