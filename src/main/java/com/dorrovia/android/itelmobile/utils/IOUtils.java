package com.dorrovia.android.itelmobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes everything the stream holds into the file, replacing its content. The input stream
     * is left open for its owner.
     */
    public static void copyStream(final InputStream is, final File file) throws IOException {
        final OutputStream os = new FileOutputStream(file);
        try {
            copyStream(is, os);
        } finally {
            closeSilently(os);
        }
    }

    /**
     * Copies until the end of the input. Neither stream is closed.
     */
    private static void copyStream(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] toByteArray(final InputStream is) throws IOException {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copyStream(is, bos);
            return bos.toByteArray();
        } finally {
            closeSilently(is);
        }
    }

    public static byte[] toByteArray(final File file) throws IOException {
        return toByteArray(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end in the given charset and closes it.
     */
    public static String toString(final InputStream is, final String charsetName) throws IOException {
        return new String(toByteArray(is), charsetName);
    }

    /**
     * Null is accepted, and a failure on close is ignored.
     */
    public static void closeSilently(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // intentionally ignored
            }
        }
    }

    private IOUtils() {
        // intentionally empty
    }
}
