package com.altavan.edbot.client;

// Calculations for servo sensor readings
public class SensorUtils {
    /**
     * Returned by the distance conversions when the reading is below the usable range.
     */
    public static final double OUT_OF_RANGE = 100.0;

    // Calculate IR sensor Distance from raw ADC (IRSS10)
    public static double rawToIRSS10Dist(int raw) {
        if (raw < 26) {
            return OUT_OF_RANGE;
        }
        if (raw > 713) {
            return 3.0;
        }

        // Power-law fit rounded to one decimal, e.g. raw 26 gives 30.1.
        return round1(214.32803656545 * Math.pow(raw, -0.602235382940253));
    }

    // Calculate IR (long) sensor Distance from raw ADC (DMS80)
    public static double rawToDMS80Dist(int raw) {
        if (raw < 111) {
            return OUT_OF_RANGE;
        }
        if (raw > 740) {
            return 8.0;
        }

        return round1(19490.373230416 * Math.pow(raw, -1.1649880591157549));
    }

    // Calculate Temperature from raw ADC (TPS10)
    public static double rawToTPS10Temp(int raw) {
        // Linear fit, e.g. raw 500 gives 24.1.
        return round1(0.1179268 * raw - 34.86361);
    }

    // Calculate Touch sensor State from raw ADC (TS10)
    public static int rawToTS10Touch(int raw) {
        // Any positive reading counts as touched.
        return (raw > 0) ? 1 : 0;
    }

    // Calculate Magnetic sensor State from raw ADC (MGSS10)
    public static int rawToMGSS10Mag(int raw) {
        return (raw > 0) ? 1 : 0;
    }

    // Calculate Servo Angle from raw ADC (SM10)
    public static double rawToSM10Angle(int raw) {
        if (raw < 64) {
            return 0.0;
        }
        if (raw > 959) {
            return 300.0;
        }

        // Maps 64..959 linearly onto 0..300, e.g. raw 512 gives 150.2.
        return round1(300.0 * (raw - 64) / 895.0);
    }

    // Calculate Distance from raw ADC (CM150)
    public static double rawToCM150Dist(int raw) {
        if (raw < 26) {
            return OUT_OF_RANGE;
        }
        if (raw > 681) {
            return 3.0;
        }

        return round1(108.47751089561 * Math.pow(raw, -0.5137820071860942));
    }

    // Calculate Distance from raw ADC (CM50)
    public static double rawToCM50Dist(int raw) {
        if (raw < 26) {
            return OUT_OF_RANGE;
        }
        if (raw > 681) {
            return 3.0;
        }

        return round1(108.47751089561 * Math.pow(raw, -0.5137820071860942));
    }

    // Round value to one decimal place
    private static double round1(double val) {
        // Math.round rounds halves up, and 1.24 becomes 1.2.
        return Math.round(10.0 * val) / 10.0;
    }
}
