/*
 * Decodes a stream of hexadecimal text into bytes: each read takes two characters from the wrapped
 * stream and joins them as the high and low nibble of one byte. Counts passed to available and
 * skip are scaled by two so they speak in decoded bytes, while mark, reset and close go straight
 * to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedSource extends InputStream {
	// instance fields
	private InputStream source;
	private static String HEX_DIGITS = "0123456789abcdef";
	
	public BufferedSource(InputStream source) {
		this.source = source;
	}

	// each byte is read as two hex digits
	public final int read() throws IOException {
		int highNibble;
		if ((highNibble = this.source.read()) == -1) {
			return -1;
		} else {
			// A character's position in HEX_DIGITS is its nibble value, so 'a' (position 10)
			// shifted left by four gives 160, and a following 'f' adds 15 for 175.
			highNibble = HEX_DIGITS.indexOf(highNibble) << 4;
			int lowNibble;
			// An odd trailing character with no partner ends the stream just like end of input.
			if ((lowNibble = this.source.read()) == -1) {
				return -1;
			} else {
				return highNibble | HEX_DIGITS.indexOf(lowNibble);
			}
		}
	}

	public final int available() throws IOException {
		// Two source characters make one byte, so 9 waiting characters report 4 bytes.
		return this.source.available() >> 1;
	}

	public final void close() throws IOException {
		this.source.close();
		this.source = null;
	}

	public final synchronized void mark(int readAheadLimit) {
		this.source.mark(readAheadLimit);
	}

	public final boolean markSupported() {
		return this.source.markSupported();
	}

	public final synchronized void reset() throws IOException {
		this.source.reset();
	}

	public final long skip(long bytes) throws IOException {
		// Skipping n bytes asks the source to skip 2n characters; the count returned is the one
		// the source reports.
		return this.source.skip(bytes << 1);
	}
}
