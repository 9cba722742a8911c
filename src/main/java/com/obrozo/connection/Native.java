/*
 * Keeps one serial port open as a RandomAccessFile in a static field that both methods share.
 * SerialJNI_open must come before SerialJNI_close, and a later open replaces the file that close
 * acts on.
 */
package com.obrozo.connection;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens and closes the serial port that a serial TgStreamReader reads, in plain Java: any path
 * that opens for reading and writing (a tty, a pty or a plain file) serves as the port.
 */
class Native {
    private static RandomAccessFile port = null;

    /**
     * Opens path for reading and writing and keeps it open; null when it can't be opened. A path
     * that does not exist is not created.
     */
    static synchronized FileDescriptor SerialJNI_open(String path) {
        // Checked first so that a missing path gives null, because mode "rw" would otherwise
        // create a new empty file.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            port = new RandomAccessFile(path, "rw");
            return port.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Closes the port that SerialJNI_open opened, and the streams built on its descriptor.
     */
    static synchronized void SerialJNI_close() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that a repeated close does nothing.
            port = null;
        }
    }
}
