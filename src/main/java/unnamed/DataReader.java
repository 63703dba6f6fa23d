package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the length-prefixed layout PacketWriter writes: a signed 16-bit count, then the elements.
 */
public final class DataReader extends DataInputStream {
	public DataReader(InputStream source) {
		super(source);
	}
	
	/**
	 * A negative count throws NegativeArraySizeException; the most is 32767.
	 */
	public final byte[] readBytes() throws IOException {
		byte[] buffer = new byte[readShort()];
		readFully(buffer);
		return buffer;
	}

	public final int[] readIntArray() throws IOException {
		int[] array = new int[readShort()];
		for (short i = 0; i < array.length; i++) {
			array[i] = readInt();
		}
		return array;
	}

	/**
	 * The prefix counts bytes, which are decoded as UTF-8.
	 */
	public final String readString() throws IOException {
		byte[] data;
		short length = readShort();
		data = new byte[length];
		readFully(data);
		return new String(data, "UTF-8");
	}

	/**
	 * Reads past a length-prefixed header, such as the one after the data id of an audio entry.
	 */
	public final void skipHeader() throws IOException {
		skipBytes(readShort());
	}
}
