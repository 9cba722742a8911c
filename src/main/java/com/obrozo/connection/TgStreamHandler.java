package com.obrozo.connection;

/**
 * Callbacks of TgStreamReader and its parsers; the app that uses the library implements it.
 * They are called on the reader's threads.
 */
public interface TgStreamHandler {
    /**
     * The reader's new state (see TgStreamReader's state values).
     */
    void onStatesChanged(int connectionStates);

    /**
     * A RECORD_ERROR_* value of TgStreamReader.
     */
    void onRecordFail(int flag);

    /**
     * A packet was rejected: its payload, its length, and the checksum received (0 for a bad
     * length).
     */
    void onChecksumFail(byte[] payload, int length, int checksum);

    /**
     * A parsed value: its code, its value, and an object for codes that carry one.
     */
    void onDataReceived(int datatype, int data, Object obj);
}
