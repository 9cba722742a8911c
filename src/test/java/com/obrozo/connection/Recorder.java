/*
 * Collects every handler callback into lists under the Recorder's own lock, because the reader
 * calls it on its threads while a test thread reads the lists. Tests wait with awaitState or
 * awaitData, which poll those lists under the same lock, and then assert on states, values() or
 * objects(). packet builds the input bytes that the default and BMD200 parsers accept.
 */
package com.obrozo.connection;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A TgStreamHandler that keeps every callback, for the tests to wait on and check.
 */
class Recorder implements TgStreamHandler {
    final List<Integer> states = new ArrayList<>();
    /** onDataReceived calls as {code, value, object}. */
    final List<Object[]> data = new ArrayList<>();
    /** onChecksumFail calls as {length, checksum}. */
    final List<int[]> checksumFails = new ArrayList<>();
    final List<Integer> recordFails = new ArrayList<>();

    @Override
    public synchronized void onStatesChanged(int state) {
        states.add(state);
    }

    @Override
    public synchronized void onRecordFail(int flag) {
        recordFails.add(flag);
    }

    @Override
    public synchronized void onChecksumFail(byte[] payload, int length, int checksum) {
        checksumFails.add(new int[]{length, checksum});
    }

    @Override
    public synchronized void onDataReceived(int code, int value, Object obj) {
        data.add(new Object[]{code, value, obj});
    }

    /** The codes and values received so far, in order, as "code:value". */
    synchronized List<String> values() {
        List<String> out = new ArrayList<>();
        for (Object[] d : data) {
            // Objects are left out, so an EEGPower value reads as "131:0".
            out.add(d[0] + ":" + d[1]);
        }
        return out;
    }

    /** The objects received with code, in order. */
    synchronized List<Object> objects(int code) {
        List<Object> out = new ArrayList<>();
        for (Object[] d : data) {
            if ((int) d[0] == code) {
                out.add(d[2]);
            }
        }
        return out;
    }

    void awaitState(int state) {
        // Uses contains, so a state that already came and went still counts, and waiting on an
        // earlier state never blocks.
        await(() -> { synchronized (this) { return states.contains(state); } }, "state " + state);
    }

    void awaitData(int count) {
        await(() -> { synchronized (this) { return data.size() >= count; } }, count + " data callbacks");
    }

    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms for at most 10 seconds, then fails the test instead of hanging.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A packet as the default and BMD200 parsers take it: 0xAA 0xAA, length, payload, checksum. */
    static byte[] packet(int... payload) {
        byte[] p = new byte[payload.length + 4];
        p[0] = p[1] = (byte) 0xAA;
        p[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            p[3 + i] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        // The checksum is the inverted low byte of the payload sum: packet(0x80, 0x02, 0xFF, 0xFE)
        // sums to 639, whose low byte is 0x7F, so the last byte is 0x80.
        p[p.length - 1] = (byte) ~sum;
        return p;
    }
}
