/*
 * Holds what the app keeps for one connected ring: its GATT connection, the three characteristics
 * it writes, the LED state it last recorded and its battery. Every field but the battery starts
 * null and is filled by its own setter, so a getter called before its setter returns null. The
 * battery object is created with the ring and only updated in place.
 */
package com.rentetec.models;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.rentetec.models.enums.RGBLedState;

/**
 * A connected ring: its GATT connection, the characteristics the app writes, the colour of its LED
 * and its battery.
 */
public class Ring {
    /**
     * Null until setGatt; it is stored as given, and nothing here opens or closes it.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rgbLedStateCharacteristic;
    private BluetoothGattCharacteristic appModeCharacteristic;
    private BluetoothGattCharacteristic ringOffCharacteristic;
    private RGBLedState rgbLedState;
    /**
     * Final, so anyone who keeps the result of getBattery sees every later reading that updates
     * it.
     */
    private final Battery battery = new Battery();

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGattCharacteristic getRGBLedStateCharacteristic() {
        return rgbLedStateCharacteristic;
    }

    public void setRGBLedStateCharacteristic(BluetoothGattCharacteristic characteristic) {
        rgbLedStateCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getAppModeCharacteristic() {
        return appModeCharacteristic;
    }

    public void setAppModeCharacteristic(BluetoothGattCharacteristic characteristic) {
        appModeCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getRingOffCharacteristic() {
        return ringOffCharacteristic;
    }

    public void setRingOffCharacteristic(BluetoothGattCharacteristic characteristic) {
        ringOffCharacteristic = characteristic;
    }

    public RGBLedState getRGBLEDState() {
        return rgbLedState;
    }

    /**
     * Stores the state given and sends nothing to the ring; getRGBLEDState returns it, or null
     * before the first call.
     */
    public void setRgbLedState(RGBLedState state) {
        rgbLedState = state;
    }

    public Battery getBattery() {
        return battery;
    }
}
