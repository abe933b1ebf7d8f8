/*
 * Stand-in for the Radaee PDF library's Document, which no registry serves here. Rendering is not
 * rebuilt: OpenStream only reads the start of the stream and accepts it when it begins like a PDF
 * file ("%PDF"), so the app can hand the opened document on.
 */
package com.radaee.pdf;

import java.nio.charset.StandardCharsets;

public class Document {

    /**
     * A stream the document reads its bytes from (and writes to, when writeable).
     */
    public interface PDFStream {
        boolean writeable();

        int get_size();

        int read(byte[] data);

        int write(byte[] data);

        void seek(int pos);

        int tell();
    }

    /** OpenStream's answer for bytes that are not a PDF file. */
    private static final int ERROR_BAD_FORMAT = -3;

    /**
     * Returns 0 when the stream holds a PDF file, otherwise a negative error code. The password is
     * not used.
     */
    public int OpenStream(PDFStream stream, String password) {
        byte[] header = new byte[4];
        stream.seek(0);
        if (stream.read(header) != header.length
                || !"%PDF".equals(new String(header, StandardCharsets.US_ASCII))) {
            return ERROR_BAD_FORMAT;
        }
        return 0;
    }

    /**
     * The stand-in holds nothing open, so there is nothing to release.
     */
    public void Close() {
    }
}
