/*
 * Reads one fixed-layout record from a DataReader: an int image id, a frame rectangle as four
 * shorts, two byte offsets and a flag, with single padding bytes skipped.
 */
package unnamed;

import java.io.IOException;

public final class SaveRecord
{
	public int imageId;
	public int frameX, frameY;
	public int frameWidth, frameHeight;
	public int offsetX;
	public int offsetY;
	public boolean flagged;

	public final void readFrom( final DataReader dataReader ) throws IOException
	{
		// leading byte is skipped
		dataReader.readByte();
		imageId = dataReader.readInt();
		frameX = dataReader.readShort();
		frameY = dataReader.readShort();
		frameWidth = dataReader.readShort();
		frameHeight = dataReader.readShort();
		dataReader.readByte();
		offsetX = dataReader.readByte();
		offsetY = dataReader.readByte();
		flagged = dataReader.readBoolean();

		// A set flag lengthens the record by four bytes, which must be consumed so the reader
		// stops at the end of the record.
		if( flagged )
		{
			// four extra bytes that are not kept
			dataReader.readByte();
			dataReader.readByte();
			dataReader.readByte();
			dataReader.readByte();
		}
	}
}
