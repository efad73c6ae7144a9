/*
 * Checks each SensorUtils conversion at the edges of its input: the four distance conversions give
 * OUT_OF_RANGE one reading below their lowest accepted value and known distances inside the range,
 * the angle is pinned at 0 and 300, temperature is checked at one reading, and touch and magnet
 * readings map to 0 or 1.
 */
package com.altavan.edbot.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Raw sensor readings below, inside and above each conversion's range
public class SensorUtilsTest {
    private static final double OUT = SensorUtils.OUT_OF_RANGE;

    @Test
    public void distancesAreOutOfRangeBelowCappedAboveAndFittedInside() {
        // A delta of 0.0 demands exact equality, so each result must be the very double written
        // here, such as 30.1.
        assertEquals(OUT, SensorUtils.rawToIRSS10Dist(25), 0.0);
        assertEquals(30.1, SensorUtils.rawToIRSS10Dist(26), 0.0);
        assertEquals(3.0, SensorUtils.rawToIRSS10Dist(714), 0.0);

        assertEquals(OUT, SensorUtils.rawToDMS80Dist(110), 0.0);
        assertEquals(80.7, SensorUtils.rawToDMS80Dist(111), 0.0);
        assertEquals(8.0, SensorUtils.rawToDMS80Dist(741), 0.0);

        assertEquals(OUT, SensorUtils.rawToCM150Dist(25), 0.0);
        assertEquals(20.3, SensorUtils.rawToCM150Dist(26), 0.0);
        assertEquals(3.0, SensorUtils.rawToCM150Dist(682), 0.0);

        assertEquals(OUT, SensorUtils.rawToCM50Dist(25), 0.0);
        assertEquals(10.2, SensorUtils.rawToCM50Dist(100), 0.0);
        assertEquals(3.0, SensorUtils.rawToCM50Dist(682), 0.0);
    }

    @Test
    public void angleIsClampedToZeroAndThreeHundred() {
        assertEquals(0.0, SensorUtils.rawToSM10Angle(63), 0.0);
        assertEquals(150.2, SensorUtils.rawToSM10Angle(512), 0.0);
        assertEquals(300.0, SensorUtils.rawToSM10Angle(960), 0.0);
    }

    @Test
    public void temperatureIsLinearAndStatesAreOnForPositiveReadings() {
        assertEquals(24.1, SensorUtils.rawToTPS10Temp(500), 0.0);
        assertEquals(0, SensorUtils.rawToTS10Touch(0));
        assertEquals(1, SensorUtils.rawToTS10Touch(1));
        assertEquals(0, SensorUtils.rawToMGSS10Mag(0));
        assertEquals(1, SensorUtils.rawToMGSS10Mag(1));
    }
}
