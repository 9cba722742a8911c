/*
 * Codes that tag each value a parser reports; they arrive as the first argument of onDataReceived,
 * so the tests see 0x80 as 128 and 0x83 as 131. FilterType is the mains-filter choice passed to
 * MWM15_setFilterType.
 */
package com.obrozo.connection.DataType;

/**
 * Values are compile-time constants copied into callers, so changing one needs every user
 * recompiled.
 */
public class MindDataType {
    public static final int CODE_POOR_SIGNAL = 0x02;
    public static final int CODE_RAW = 0x80;
    /**
     * RAW1 to RAW6 use consecutive codes 0x8d through 0x92.
     */
    public static final int CODE_RAW1 = 0x8d;
    public static final int CODE_RAW2 = 0x8e;
    public static final int CODE_RAW3 = 0x8f;
    public static final int CODE_RAW4 = 0x90;
    public static final int CODE_RAW5 = 0x91;
    public static final int CODE_RAW6 = 0x92;
    public static final int CODE_ATTENTION = 0x04;
    public static final int CODE_MEDITATION = 0x05;
    public static final int CODE_EEGPOWER = 0x83;
    public static final int CODE_CONFIGURATION = 0x08;
    public static final int CODE_DEBUG_ONE = 0x84;
    public static final int CODE_DEBUG_TWO = 0x85;

    /**
     * Mains filter of the MWM15 headset.
     */
    public enum FilterType {
        /**
         * The tests see FILTER_50HZ sent as command byte 0x01 and FILTER_60HZ as 0x02.
         */
        FILTER_50HZ,
        FILTER_60HZ
    }
}
