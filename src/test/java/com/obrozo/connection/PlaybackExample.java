/*
 * Runs under Robolectric so that TgStreamReader's Android calls work. It feeds the reader a
 * recording file named by a system property and prints each handler callback until the reader
 * reports a state that ends play. The test thread blocks on a latch, and the handler releases it
 * from the reader's threads. The optional parser and buffer size go through setParser before
 * connectAndStart.
 */
package com.obrozo.connection;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: plays a recording through TgStreamReader and prints every callback, one a line.
 * mvn -B test -Dtest=PlaybackExample -Drecording=FILE [-Dparser=PARSER_TYPE_BMD200] [-DbufferSize=2048]
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    @Test
    public void play() throws Exception {
        CountDownLatch ended = new CountDownLatch(1);
        TgStreamHandler handler = new TgStreamHandler() {
            @Override
            public void onStatesChanged(int state) {
                System.out.println("state " + state);
                // The tests see 6 after a stream is read to its end and 100 after a failed
                // connect; if the last state is anything else, the await never returns.
                if (state == 6 || state == 100) {
                    ended.countDown();
                }
            }

            @Override
            public void onRecordFail(int flag) {
                System.out.println("record fail " + flag);
            }

            @Override
            public void onChecksumFail(byte[] payload, int length, int checksum) {
                System.out.println("checksum fail length " + length + " checksum " + checksum);
            }

            @Override
            public void onDataReceived(int code, int value, Object obj) {
                System.out.println("data " + code + " " + value + (obj == null ? "" : " " + describe(obj)));
            }
        };
        TgStreamReader reader = new TgStreamReader(new FileInputStream(System.getProperty("recording")), handler);
        String parser = System.getProperty("parser");
        if (parser != null) {
            // valueOf needs the exact enum constant name and throws on any other; getInteger gives
            // 0 when bufferSize is unset or not a number.
            reader.setParser(TgStreamReader.ParserType.valueOf(parser), Integer.getInteger("bufferSize", 0));
        }
        reader.connectAndStart();
        ended.await();
    }

    /** An object's public fields, or its bytes, or its own text. */
    private static String describe(Object obj) {
        if (obj instanceof TgStreamReader.ChampionData) {
            return Arrays.toString(((TgStreamReader.ChampionData) obj).getData());
        }
        StringBuilder out = new StringBuilder();
        for (Field f : obj.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    out.append(f.getName()).append('=').append(f.get(obj)).append(' ');
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Static fields are skipped, so a Float such as 5.5 has no fields left and prints through
        // toString.
        return out.length() == 0 ? obj.toString() : out.toString().trim();
    }
}
