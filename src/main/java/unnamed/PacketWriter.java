/*
 * Writes length-prefixed data: a byte array, int array or string goes out as a 16-bit count
 * followed by its items, the layout DataReader's readBytes and readIntArray read back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class PacketWriter extends DataOutputStream {
	public PacketWriter(OutputStream destination) {
		super(destination);
	}

	public final void writeByteArray(byte[] array) throws IOException {
		this.writeShort(array.length);
		this.write(array);
	}

	public final void writeIntArray(int[] array) throws IOException {
		this.writeShort(array.length);
		int i = 0;
		while (i < array.length) {
			this.writeInt(array[i]);
			i++;
		}
	}

	public final void writeString(String s) throws IOException {
		try {
			// The count written is the number of characters, not the number of bytes getBytes
			// returns.
			this.writeShort(s.length());
			this.write(s.getBytes());
		}
		catch (UnsupportedEncodingException e) {
		}
	}
}
