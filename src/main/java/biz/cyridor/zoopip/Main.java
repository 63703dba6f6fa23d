/*
 * Reads a packed resource file "/0" at startup, caches its strings, string arrays, save entries
 * and raw byte blocks in a table keyed by id, and opens streams on other resources either inside
 * "/0" or in numbered side files. Images, sprites and audio clips are built on top of that lookup,
 * with images that are found in neither table downloaded through NetworkClient. The score table
 * and options kept in Counters are written to and read back from a single-record store.
 * openResource returns its length and file name through shared static fields, so callers read
 * resourceSize right after the call that set it.
 */
package biz.cyridor.zoopip;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppState;
import unnamed.BlackjackCanvas;
import unnamed.BlackjackGame;
import unnamed.Counters;
import unnamed.DataReader;
import unnamed.Sprite;
import unnamed.MenuState;
import unnamed.NetworkClient;
import unnamed.PacketWriter;
import unnamed.SaveRecord;

public class Main extends MIDlet {
	private static int[] resourceIds = null;
	/**
	 * Cumulative end offsets: entry i spans from the previous entry's end offset up to its own, so
	 * index lists are kept sorted by id.
	 */
	private static int[] resourceOffsets = null;
	private static int[] resourceTypes = null;
	/**
	 * Ids that live in separate files named by altFiles, with altOffsets holding end offsets
	 * within each file.
	 */
	private static int[] altIds = null;
	private static int[] altFiles = null;
	private static int[] altOffsets = null;
	/**
	 * Set by openResource as a second return value; valid only until the next openResource call.
	 */
	private static int resourceSize = 0;
	private static String resourceName;
	private static Hashtable resourceCache = new Hashtable();
	private static AudioClip currentClip = null;

	public Main() {
		try {
			// The index must load first, because the record-store name that loadSettings looks up
			// comes from the string cache it fills.
			loadIndex();
			loadSettings();
			AppState.getInstance();
		} catch (IOException startError) {
		}
		try {
			new BlackjackCanvas(this);
		} catch (Exception actionError) {
		}
	}

	public void startApp() throws MIDletStateChangeException {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	private static final void loadIndex() throws IOException {
		// Header layout: a short count, then 7 bytes per entry (int id, unsigned short end offset,
		// byte type), then a short count and 7 bytes per alternate entry (int id, byte file
		// number, unsigned short end offset); payloads follow in entry order.
		DataReader data = new DataReader("".getClass().getResourceAsStream(
				"/0"));
		short count = data.readShort();
		resourceIds = new int[count];
		resourceOffsets = new int[count];
		resourceTypes = new int[count];
		for (int i = 0; i < count; i++) {
			resourceIds[i] = data.readInt();
			resourceOffsets[i] = data.readShort() & 0xFFFF;
			resourceTypes[i] = data.readByte();
		}
		short altCount = data.readShort();
		altIds = new int[altCount];
		altFiles = new int[altCount];
		altOffsets = new int[altCount];
		for (int i = 0; i < altCount; i++) {
			altIds[i] = data.readInt();
			altFiles[i] = data.readByte() & 0xFF;
			altOffsets[i] = data.readShort() & 0xFFFF;
		}
		for (int i = 0; i < count; i++) {
			int start = (i == 0) ? 0 : resourceOffsets[(i - 1)];
			int length = resourceOffsets[i] - start;
			Integer key = new Integer(resourceIds[i]);
			// Types 2 and 5 read their own counts from the stream rather than using length, so
			// their stored length must equal what they consume for later entries to stay aligned.
			switch (resourceTypes[i]) {
			case 2:
				SaveRecord[] entries = new SaveRecord[data.readByte() & 0xFF];
				for (int j = 0; j < entries.length; j++) {
					entries[j] = new SaveRecord();
					entries[j].readFrom(data);
				}
				resourceCache.put(key, entries);
				break;
			// Type 4 is one UTF-8 string filling the whole payload.
			case 4:
				byte[] raw = new byte[length];
				data.readFully(raw);
				resourceCache.put(key, new String(raw, "UTF-8"));
				break;
			case 5:
				String[] strings = new String[data.readByte() & 0xFF];
				for (int j = 0; j < strings.length; j++) {
					// Each string carries a short byte-length prefix.
					byte[] strRaw = new byte[data.readShort()];
					data.readFully(strRaw);
					strings[j] = new String(strRaw, "UTF-8");
				}
				resourceCache.put(key, strings);
				break;
			case 6:
			// Raw blocks are kept as bytes; loadAudioClip reads these as small descriptors that
			// point to the audio data.
			case 10: {
				byte[] bytes = new byte[length];
				data.readFully(bytes);
				resourceCache.put(key, bytes);
				break;
			}
			default:
				data.skip(length);
			}
		}
		data.close();
	}

	// Binary search over a sorted id table; returns -1 when the id is absent.
	private static final int findIndex(int[] arr, int id) {
		// Starting at 65536 with a halving step reaches any index below 65536; the array must be
		// sorted ascending. Example for [5,9,12] and id 9: pos falls 32768, 16384, and on down to
		// 4, then 2, then 12>9 moves it to 1, where the match returns 1.
		int pos = 65536;
		int step = 65536;
		for (int i = 0; i < 18; i++) {
			step >>= 1;
			// Once the step is used up it stays at 1, so the last iterations still move one slot
			// at a time.
			if (step == 0)
				step = 1;
			if (pos < 0)
				pos += step;
			else if (pos >= arr.length)
				pos -= step;
			else if (arr[pos] > id)
				pos -= step;
			else if (arr[pos] < id)
				pos += step;
			else
				return pos;
		}
		return -1;
	}

	public static DataReader openResource(int id) {
		int index = findIndex(resourceIds, id);
		InputStream stream = null;
		int offset = 0;
		if (index < 0) {
			int altIndex = findIndex(altIds, id);
			if (altIndex < 0) {
				return null;
			}
			// Side files are named by the file number in base 36.
			resourceName = "/" + Integer.toString(altFiles[altIndex], 36);
			stream = "".getClass().getResourceAsStream(resourceName);
			// An entry starts where the previous alternate entry ended only if both are in the
			// same file. Example: files [1,1,2] with end offsets [100,250,80] give entry 1 offset
			// 100 and size 150 in "/1", and entry 2 offset 0 and size 80 in "/2".
			offset = (altIndex == 0) || (altFiles[(altIndex - 1)] != altFiles[altIndex]) ? 0
					: altOffsets[(altIndex - 1)];
			resourceSize = altOffsets[altIndex] - offset;
		} else {
			stream = "".getClass().getResourceAsStream("/0");
			offset = 0;
			// skip the index header: two counts plus 7 bytes per table entry
			offset += 4 + resourceIds.length * 7 + altIds.length * 7;
			int dataStart = index == 0 ? 0 : resourceOffsets[(index - 1)];
			resourceSize = resourceOffsets[index] - dataStart;
			offset += dataStart;
		}
		DataReader data = new DataReader(stream);
		try {
			data.skip(offset);
		} catch (IOException offsetError) {
			return null;
		}
		return data;
	}

	public static final String getString(int id) {
		return (String) resourceCache.get(new Integer(id));
	}

	public static final String getStringForKeys(int first, int second) {
		return (String) resourceCache.get(new Integer(first * second));
	}

	public static final String[] getStringArrayForKeys(int first, int second) {
		return (String[]) resourceCache.get(new Integer(first * second));
	}

	public static final String[] getStringArray(int id) {
		return (String[]) resourceCache.get(new Integer(id));
	}

	public static SaveRecord[] getEntries(int key) {
		return (SaveRecord[]) resourceCache.get(new Integer(key));
	}

	public static Image getImage(int id) {
		// Returns null on any failure, since every Throwable is swallowed.
		Image image = null;
		try {
			DataReader data = openResource(id);
			if (data != null) {
				if (resourceSize > 0) {
					byte[] raw = new byte[resourceSize];
					data.readFully(raw);
					image = Image.createImage(raw, 0, resourceSize);
				} else {
					// A zero size makes the image load by the resource name left over from
					// openResource.
					image = Image.createImage(resourceName);
				}
				data.close();
			} else {
				// Ids in neither table are fetched by the base-36 form of their absolute value.
				String name = Integer.toString(Math.abs(id), 36);
				byte[] raw = NetworkClient.download(name);
				image = Image.createImage(raw, 0, raw.length);
			}
		} catch (Throwable imageError) {
		}
		return image;
	}

	public static Sprite[] getItems(int key) {
		Sprite[] items = null;
		try {
			SaveRecord[] entries = getEntries(key);
			// A missing key makes getEntries return null, and the resulting exception turns into a
			// null result.
			items = new Sprite[entries.length];
			for (int i = 0; i < items.length; i++) {
				SaveRecord entry = entries[i];
				items[i] = new Sprite(entry);
			}
		} catch (Exception loadError) {
			return null;
		}
		return items;
	}

	public static Sprite getItem(int key) {
		Sprite item = null;
		try {
			SaveRecord[] entries = getEntries(key);
			// Takes only the first entry, and yields null when the key is missing or the array is
			// empty.
			item = new Sprite(entries[0]);
		} catch (Exception loadError) {
		}
		return item;
	}

	public static AudioClip loadAudioClip(int key) {
		try {
			DataReader entryData = new DataReader(
					new ByteArrayInputStream(
							(byte[]) resourceCache.get(new Integer(key))));
			// The cached block begins with the id of the resource that holds the actual audio
			// bytes.
			int dataId = entryData.readInt();
			entryData.skipHeader();
			entryData.close();
			DataReader data = openResource(dataId);
			// resourceSize here is the value openResource just set for dataId.
			byte[] raw = new byte[resourceSize];
			data.readFully(raw);
			data.close();
			return new AudioClip(1, raw, 0, resourceSize);
		} catch (Throwable loadError) {
			loadError.printStackTrace();
		}
		return null;
	}

	public static void stopAudio() {
		// Only clips started by playSound are tracked; playOnce clips are not stored and so cannot
		// be stopped here.
		if (currentClip == null) {
			return;
		}
		try {
			currentClip.stop();
		} catch (Throwable audioError) {
		}
	}

	public static void playSound(int id) {
		try {
			// Requires the second option to be 1, and then either sounds enabled, or sounds
			// disabled with the first option 0, or the high-score screen showing.
			if (((AppState.getInstance().soundsEnabled) && (Counters.optionValues[1] == 1))
					|| ((!AppState.getInstance().soundsEnabled)
							&& (Counters.optionValues[1] == 1) && (Counters.optionValues[0] == 0))
					|| ((BlackjackCanvas.gameState.state == AppState.HIGH_SCORE_TABLE) && (Counters.optionValues[1] == 1))) {
				currentClip = loadAudioClip(id);
				currentClip.play(-1, 5);
			}
		} catch (Throwable audioError) {
		}
	}

	public static void playOnce(int id) {
		// Requires the first option to be 1, plus either sounds disabled or the second option 0.
		if (((AppState.getInstance().soundsEnabled) && (Counters.optionValues[0] == 1)
				&& (Counters.optionValues[1] == 0))
				|| ((!AppState.getInstance().soundsEnabled) && (Counters.optionValues[0] == 1))) {
			try {
				AudioClip clip = loadAudioClip(id);
				clip.play(1, 5);
			} catch (Throwable audioError) {
			}
		}
	}

	private static final void resetSettings() throws RecordStoreException {
		try {
			// Deleting first discards any existing record before the defaults are written.
			RecordStore.deleteRecordStore(getString(-1986303398));
		} catch (RecordStoreException deleteError) {
		}
		Counters.playerName = "";
		Counters.slotNames = new String[7];
		Counters.slotCounts = new int[7];
		for (int i = 0; i < Counters.slotNames.length; i++) {
			Counters.slotNames[i] = "zoo pip";
			Counters.slotCounts[i] = 0;
		}
		if (MenuState.hasOptions) {
			// The option array has three values when MenuState.hasOptions is set and two
			// otherwise.
			Counters.optionValues = new int[] { 1, 1, 0 };
		} else {
			Counters.optionValues = new int[] { 1, 1 };
		}
		// Saving then reloading sets Counters.recordId to the id the store actually holds.
		saveRecords();
		loadRecords();
	}

	private static final void loadSettings() {
		try {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(
						getString(-1986303398), false);
			} catch (Throwable openError) {
			}
			if (store == null) {
				resetSettings();
				return;
			}
			store.closeRecordStore();
			// An existing store means settings are already present, so the menu flag is cleared
			// before they load.
			MenuState.enabled = false;
			loadRecords();
		} catch (Throwable storeError) {
		}
	}

	public static byte[] toUtf8Bytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException encodingError) {
			try {
				// Falls back to an encoding named in the string cache, then to the platform
				// default.
				return text.getBytes(getString(-645979868));
			} catch (UnsupportedEncodingException fallbackError) {
				return text.getBytes();
			}
		}
	}

	public static String fromUtf8Bytes(byte[] raw) {
		try {
			return new String(raw, "UTF-8");
		} catch (UnsupportedEncodingException encodingError) {
			try {
				return new String(raw, getString(-645979868));
			} catch (UnsupportedEncodingException fallbackError) {
				return new String(raw);
			}
		}
	}

	// Sorts values ascending, moving the matching names along with them.
	public static void sortPairs(String[] names, int[] values)
			throws IOException {
		if ((values == null) || (names == null)) {
			return;
		}
		// Equal values are swapped too, so ties can change order. Example: values [5,2,8] with
		// names [a,b,c] become [2,5,8] and [b,a,c], and targetPoints becomes 2.
		for (int i = 0; i < values.length - 1; i++) {
			for (int j = i + 1; j < values.length; j++) {
				if (values[i] >= values[j]) {
					int temp = values[j];
					values[j] = values[i];
					values[i] = temp;
					String tempName = names[j];
					names[j] = names[i];
					names[i] = tempName;
				}
			}
		}
		BlackjackGame.targetPoints = values[0];
	}

	public static int indexOfMin(int[] arr) {
		int min = Integer.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < arr.length; i++) {
			// Using <= picks the last of tied minimums; an empty array gives -1.
			if (arr[i] <= min) {
				min = arr[i];
				index = i;
			}
		}
		return index;
	}

	public static void addEntry(int score, String name) {
		try {
			// The lowest score is replaced. Example: counts [0,0,3] with score 7 become [0,7,3],
			// which sorting turns into [0,3,7].
			int index = indexOfMin(Counters.slotCounts);
			Counters.slotCounts[index] = score;
			Counters.slotNames[index] = name;
			Counters.playerName = name;
			sortPairs(Counters.slotNames, Counters.slotCounts);
		} catch (IOException storeError) {
		}
	}

	public static void saveRecords() {
		try {
			sortPairs(Counters.slotNames, Counters.slotCounts);
			RecordStore store = RecordStore.openRecordStore(
					getString(-1986303398), true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			Counters.save(new PacketWriter(buffer));
			byte[] raw = buffer.toByteArray();
			// With recordId still -1 the store gains a record; afterwards the same record is
			// overwritten.
			if (Counters.recordId == -1) {
				Counters.recordId = store.addRecord(raw, 0, raw.length);
			} else {
				store.setRecord(Counters.recordId, raw, 0, raw.length);
			}
			store.closeRecordStore();
		} catch (Throwable storeError) {
		}
	}

	public static void loadRecords() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					getString(-1986303398), false);
			RecordEnumeration records = store.enumerateRecords(null, null, true);
			// Only the first record the enumeration returns is read.
			Counters.recordId = records.nextRecordId();
			records.destroy();
			byte[] raw = store.getRecord(Counters.recordId);
			ByteArrayInputStream buffer = new ByteArrayInputStream(raw);
			Counters.load(new DataReader(buffer));
			store.closeRecordStore();
		} catch (Throwable storeError) {
			// A store that was opened is closed on a failed read too.
			try {
				// If opening failed, store is null, and the resulting exception is swallowed by
				// this inner catch.
				store.closeRecordStore();
			} catch (Throwable closeError) {
			}
		}
	}
}
