/*
 * Power commands and states for a ring, each with a one-byte code; BluetoothManager.removeRing
 * writes RING_POWER_DOWN's code.
 */
package com.rentetec.models.enums;

public enum RingPowerStateCmd{
        RING_POWER_ON(0),
        RING_POWER_DOWN(1),
        RING_LOW_POWER(2),
        RING_WAS_CHARGED(3);

        private final byte code;
        RingPowerStateCmd(int code){
            this.code = (byte)code;
        }
        public byte value(){
            return code;
        }
}
