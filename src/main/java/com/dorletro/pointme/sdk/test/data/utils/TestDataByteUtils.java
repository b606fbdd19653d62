package com.dorletro.pointme.sdk.test.data.utils;

import com.dorletro.pointme.sdk.test.data.TestByteData;

import java.util.Arrays;

/**
 * Sample packages of two beacons as bytes. Layout: company id (2 bytes, FFFF = test id), beacon
 * uuid (2 bytes, little-endian), beam id (1 byte).
 */
public class TestDataByteUtils extends TestDataUtils<TestByteData> {

    public TestDataByteUtils() {
        super(Arrays.asList(
                // beacon 1, beams 12 and 11
                new TestByteData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0x0C}, -55),
                new TestByteData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0x0B}, -59),
                // beacon 258 (0x0102), beams 5 and 6
                new TestByteData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x02, 0x01, 0x05}, -74),
                new TestByteData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x02, 0x01, 0x06}, -77)
        ));
    }
}
