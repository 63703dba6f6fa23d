package unnamed;

import biz.cyridor.zoopip.Main;

/**
 * Slot table in static arrays; names and counts are parallel by index.
 */
public final class Counters {

	public static int recordId = -1;
	
	public static String playerName;

    //data tables
	public static  int[] optionValues;
    public static String[] slotNames;
    public static  int[] slotCounts;

	// Prevent construction
	private Counters() {}

	/**
	 * Layout: the option values, then a name and count per slot, then the player name. Errors are
	 * swallowed, so the output may end early.
	 */
	public static void save(PacketWriter packetWriter) {
		try {
			packetWriter.writeIntArray(optionValues);
			int index = 0;
			while (index < slotNames.length) {
				packetWriter.writeByteArray(Main.toUtf8Bytes(slotNames[index]));
				packetWriter.writeInt(slotCounts[index]);
				index++;
			}
			packetWriter.writeByteArray(Main.toUtf8Bytes(playerName));
		}
		catch (Throwable throwable) {
		}
	}

	/**
	 * Reads the save layout back, always expecting seven slots; on error the fields keep whatever
	 * was read so far.
	 */
	public static void load(DataReader dataReader) {
		try {
			optionValues = dataReader.readIntArray();

			Counters.slotNames = new String[7];
			Counters.slotCounts = new int[7];
			for (int i = 0; i < Counters.slotNames.length; i++) {
				Counters.slotNames[i] = Main.fromUtf8Bytes(dataReader.readBytes());
				Counters.slotCounts[i] = dataReader.readInt();
			}

			Counters.playerName = Main.fromUtf8Bytes(dataReader.readBytes());

			Main.sortPairs(Counters.slotNames, Counters.slotCounts);
		}
		catch (Throwable throwable) {
		}
	}
}
