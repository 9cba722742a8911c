package com.obrozo.connection;

/**
 * Packet parser methods
 *
 */
interface PacketParser {
    /**
     * Consumes the first length bytes of data; the return value reports the parse result.
     */
    int parse(byte[] data, int length);
}
