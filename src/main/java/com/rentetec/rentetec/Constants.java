/*
 * Holds the identifiers used to talk to a Bluetooth device: one service UUID, a descriptor UUID
 * for update notifications and nine characteristic UUIDs, each kept as a string and as a parsed
 * UUID, plus a scan period.
 */
package com.rentetec.rentetec;

import java.util.UUID;

public class Constants {
    public final static long SCAN_PERIOD = 5000;
    /**
     * Unlike the other strings, this one and SERVICE_UUID are not final; SERVICE_UUID is parsed
     * once when the class loads, so changing SERVICE_STRING later leaves it unchanged.
     */
    public static String SERVICE_STRING = "0000ABC0-0000-1000-8000-00805f9b34fb";
    public static UUID SERVICE_UUID = UUID.fromString(SERVICE_STRING);

    public final static String CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_STRING = "00002902-0000-1000-8000-00805f9b34fb";
    public final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_STRING);

    /* Characteristics */
    public final static String CHARACTERISTIC_TAP_STRING = "0000ABC1-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_CLICK_STRING = "0000ABC2-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_BATTERY_STRING = "0000ABC3-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_RGB_LED_STRING = "0000ABC4-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_OFF_STRING = "0000ABC5-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_APP_MODE_STRING = "0000ABC6-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_COLOR_SET_STRING = "0000ABC7-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_PITCH_SET_STRING = "0000ABC8-0000-1000-8000-00805F9B34FB";
    public final static String CHARACTERISTIC_PARAMS_SET_STRING = "0000ABC9-0000-1000-8000-00805F9B34FB";

    /**
     * UUID.fromString reads hex digits regardless of case, so these upper-case strings parse the
     * same as lower-case ones; a malformed string would throw IllegalArgumentException during
     * class initialization.
     */
    public final static UUID CHARACTERISTIC_TAP_UUID = UUID.fromString(CHARACTERISTIC_TAP_STRING);
    public final static UUID CHARACTERISTIC_CLICK = UUID.fromString(CHARACTERISTIC_CLICK_STRING);
    public final static UUID CHARACTERISTIC_BATTERY = UUID.fromString(CHARACTERISTIC_BATTERY_STRING);
    public final static UUID CHARACTERISTIC_RGB_LED = UUID.fromString(CHARACTERISTIC_RGB_LED_STRING);
    public final static UUID CHARACTERISTIC_OFF = UUID.fromString(CHARACTERISTIC_OFF_STRING);
    public final static UUID CHARACTERISTIC_APP_MODE = UUID.fromString(CHARACTERISTIC_APP_MODE_STRING);
    public final static UUID CHARACTERISTIC_COLOR_SET = UUID.fromString(CHARACTERISTIC_COLOR_SET_STRING);
    public final static UUID CHARACTERISTIC_PITCH_SET = UUID.fromString(CHARACTERISTIC_PITCH_SET_STRING);
    public final static UUID CHARACTERISTIC_PARAMS_SET = UUID.fromString(CHARACTERISTIC_PARAMS_SET_STRING);
}
