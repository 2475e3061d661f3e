package com.rentetec.models;

/**
 * A ring's battery, as its last battery notification reported it.
 */
public class Battery {
    private static final int LOW_PERCENT = 20;
    private int batteryLevel;

    /**
     * The reading is a percentage in one unsigned byte.
     */
    public void updateBatteryGivenReading(byte reading) {
        batteryLevel = reading & 0xFF;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isLow() {
        return batteryLevel < LOW_PERCENT;
    }
}
