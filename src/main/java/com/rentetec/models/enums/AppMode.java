/*
 * Modes a ring can be told to run in, each carrying the one-byte code written to the ring.
 */
package com.rentetec.models.enums;

public enum AppMode {
    MIDI(0),
    RENTETEC(1),
    INTERFACE(2);

    private final byte value;

    AppMode(int value) {
        this.value = (byte)value;
    }

    public byte value() {
        return value;
    }
}
