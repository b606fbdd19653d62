package com.dorletro.pointme.sdk.test.data.utils;

import com.dorletro.pointme.sdk.test.data.TestHexData;

import java.util.Arrays;

/**
 * Sample packages of two beacons as hex. Layout: company id (2 bytes, FFFF = test id), beacon uuid
 * (2 bytes, little-endian), beam id (1 byte).
 */
public class TestDataHexUtils extends TestDataUtils<TestHexData> {

    public TestDataHexUtils() {
        super(Arrays.asList(
                // beacon 1, beams 8 and 9
                new TestHexData("FFFF010008", -58),
                new TestHexData("FFFF010009", -61),
                // beacon 2, beams 3 and 4
                new TestHexData("FFFF020003", -72),
                new TestHexData("FFFF020004", -70),
                new TestHexData("FFFF010008", -57),
                new TestHexData("FFFF020004", -71)
        ));
    }
}
