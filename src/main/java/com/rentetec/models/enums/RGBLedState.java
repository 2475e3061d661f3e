/*
 * LED colours a ring can show, each with the one-byte code written to the ring, plus a map from
 * those codes to Android colour ints for drawing them.
 */
package com.rentetec.models.enums;

import android.graphics.Color;
import android.util.SparseIntArray;

public enum RGBLedState{
        RGBLEDNone(0),
        RGBLEDRed(1),
        RGBLEDGreen(2),
        RGBLEDBlue(3),
        RGBLEDYellow(4),
        RGBLEDCyan(5),
        RGBLEDPurple(6),
        RGBLEDWhite(7);

        /**
         * Holds six colours and leaves out RGBLEDNone and RGBLEDWhite, so at most six rings can be
         * given distinct colours.
         */
        public static RGBLedState[] ALL_STATES = new RGBLedState[] {
            RGBLEDRed, RGBLEDGreen, RGBLEDBlue, RGBLEDYellow, RGBLEDCyan, RGBLEDPurple
        };

        private final byte value;

        RGBLedState(int value) {
            this.value = (byte)value;
        }

        public byte value() {
            return value;
        }

        /**
         * Builds a fresh map on every call. RGBLEDPurple is drawn as Color.MAGENTA; RGBLEDNone and
         * RGBLEDWhite have no entry.
         */
        public static SparseIntArray getRGBLedStateColors() {
            SparseIntArray ledStateColors = new SparseIntArray();
            ledStateColors.append(RGBLEDRed.value, Color.RED);
            ledStateColors.append(RGBLEDGreen.value, Color.GREEN);
            ledStateColors.append(RGBLEDBlue.value, Color.BLUE);
            ledStateColors.append(RGBLEDYellow.value, Color.YELLOW);
            ledStateColors.append(RGBLEDCyan.value, Color.CYAN);
            ledStateColors.append(RGBLEDPurple.value, Color.MAGENTA);
            return ledStateColors;
        }

        /**
         * SparseIntArray.get returns 0 for a missing key, so RGBLEDNone and RGBLEDWhite give 0.
         */
        public static int getColor(RGBLedState state){
            SparseIntArray colors = getRGBLedStateColors();
            return colors.get(state.value());
        }

}
