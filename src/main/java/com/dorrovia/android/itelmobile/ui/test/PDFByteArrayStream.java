package com.dorrovia.android.itelmobile.ui.test;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.radaee.pdf.Document;

import java.io.ByteArrayInputStream;

/**
 * PDFStream that provides access to a byte array representing
 * the PDF in memory. 
 */
public class PDFByteArrayStream implements Document.PDFStream {

	private static final ItelLogger log = ItelLogger.getLogger();

	private final byte[] bytes;
	private final ByteArrayInputStream byteArrayStream;
	/**
	 * Taken once from the array, so the size reported to the PDF library never changes.
	 */
	private final int streamLength;
	/**
	 * Tracked here because ByteArrayInputStream does not expose its offset; tell() returns this
	 * value.
	 */
	private int currentPosition;

	public PDFByteArrayStream(byte[] bytes) {

		this.bytes = bytes;
		byteArrayStream = new ByteArrayInputStream(this.bytes);
		streamLength = bytes.length;
	}

	/**
	 * Errors on close are only logged, never thrown to the caller.
	 */
	public void close() {
		try {
			byteArrayStream.close();
		} catch (Exception e) {
			log.e(e, "Error closing byte stream.");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.radaee.pdf.Document.PDFStream#writeable()
	 */
	@Override
	public boolean writeable() {

		// The stream is read-only, and write() accepts no bytes.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.radaee.pdf.Document.PDFStream#get_size()
	 */
	@Override
	public int get_size() {
		
		return streamLength;
	}

	/**
	 * Reads up to 'data.length' bytes from 'byteArrayStream'
	 * into 'data'. 
	 */
	@Override
	public int read(byte[] data) {

		/* this value will end up returned by the call to
		 * this PDFStream. It will set to the number of 
		 * bytes successfully read, otherwise zero.
		 * This should never be returned as a negative value,
		 * or the PDF library will read the negative value as
		 * an unsigned int and a crash will eventually result.
		 */
		int bytesRead = 0;
		try {
			bytesRead = byteArrayStream.read(data);
			if (bytesRead < 0) {
				bytesRead = 0;
			} else {
				currentPosition += bytesRead;
			}
		} catch (Exception e) {
			log.e(e, "Error reading byte data.");
		}

		return bytesRead;
	}

	/** 
	 * The stream is read-only, so nothing is written.
	 * 
	 * (non-Javadoc)
	 * @see com.radaee.pdf.Document.PDFStream#write(byte[])
	 */
	@Override
	public int write(byte[] data) {

		return 0;
	}

	/* (non-Javadoc)
	 * @see com.radaee.pdf.Document.PDFStream#seek(int)
	 */
	@Override
	public void seek(int pos) {

		try {
			// reset() returns to the mark, which is offset 0 on a fresh ByteArrayInputStream, so
			// seek is absolute. skip stops at the end, so seek(500) on 300 bytes leaves the
			// position at 300, and a negative pos leaves it at 0.
			byteArrayStream.reset();
			currentPosition = (int) byteArrayStream.skip(pos);
		} catch (Exception e) {
			log.e(e, "Error seeking position in byte stream.");
		}
	}

	/* (non-Javadoc)
	 * @see com.radaee.pdf.Document.PDFStream#tell()
	 */
	@Override
	public int tell() {

		return currentPosition;
	}
}
