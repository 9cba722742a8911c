package com.obrozo.connection;

/**
 *
 * Extended class of EEG Power parsed
 *
 */
public class EEGPower {
    /**
     * Band powers in wire order, each unsigned 24-bit (0..16777215); all stay 0 when the packet is
     * rejected.
     */
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
    private boolean valid = false;
    private int bandValues[] = new int[8];

    /**
     * Parses eight big-endian 24-bit band power values
     *
     * @param data    - Power data byte array
     * @param pos     - Offset of valid data
     * @param pktSize - Packet size of power data
     */
    public EEGPower(byte data[], int pos, int pktSize) {
        // Exactly eight 3-byte bands (8 * 3 = 24) must fit inside data from pos, or nothing is
        // parsed.
        if (pktSize != 24 || pos + pktSize > data.length) {
            valid = false;
            return;
        }
        valid = true;

        for (int i = 0; i < 8; i++) {
            // Bytes 0x01 0x02 0x03 give 0x010203 = 66051.
            this.bandValues[i] = ((data[pos + i * 3] & 0xFF) << 16 | (data[pos + i * 3 + 1] & 0xFF) << 8 | (data[pos + i * 3 + 2] & 0xFF)) & 0xFFFFFF;
        }
        this.delta = this.bandValues[0];
        this.theta = this.bandValues[1];
        this.lowAlpha = this.bandValues[2];
        this.highAlpha = this.bandValues[3];
        this.lowBeta = this.bandValues[4];
        this.highBeta = this.bandValues[5];
        this.lowGamma = this.bandValues[6];
        this.middleGamma = this.bandValues[7];
    }

    /**
     * False when the size or bounds check failed; the band fields are then all 0.
     */
    public boolean isValidate() {
        return valid;
    }
}
