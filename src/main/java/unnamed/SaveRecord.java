package unnamed;

import java.io.IOException;

public final class SaveRecord
{
	public int timestamp;
	public int width, height;
	public int left, top;
	public int kind;
	public int level;
	public boolean flagged;

	public final void readFrom( final DataReader dataReader ) throws IOException
	{
		// leading byte is skipped
		dataReader.readByte();
		timestamp = dataReader.readInt();
		width = dataReader.readShort();
		height = dataReader.readShort();
		left = dataReader.readShort();
		top = dataReader.readShort();
		dataReader.readByte();
		kind = dataReader.readByte();
		level = dataReader.readByte();
		flagged = dataReader.readBoolean();

		// A set flag means four more bytes follow; they must be read to keep the reader aligned
		// with the next record.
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
