import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the resource pack /0 that Main.loadIndex reads from its readable source (pack.txt).
 * Usage: java Packer.java pack.txt out/0
 */
public class Packer {
	/**
	 * The type byte that pack() writes after each entry's end offset.
	 */
	static final int IMAGE = 1, FRAMES = 2, SOUND_DATA = 3, STRING = 4, STRINGS = 5, SOUND = 6;
	/**
	 * Compared with the id field as text, so only a list line with exactly this id sets the
	 * language keys.
	 */
	static final String LANGUAGE_KEYS = "1720292996";

	static class Entry {
		final int type;
		final byte[] data;

		Entry(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** Entries by id; a TreeMap keeps the ids sorted ascending as signed ints, as findIndex needs. */
	final Map<Integer, Entry> entries = new TreeMap<>();
	/** For each language-keyed number, the language keys that it is given for. */
	final Map<String, TreeSet<String>> keyed = new TreeMap<>();
	String[] languages;

	public static void main(String[] args) throws IOException {
		Packer packer = new Packer();
		// Counts every line, blank and "#" ones too, so an error names the line's number in the
		// file.
		int number = 0;
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			number++;
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				try {
					// The limit of 3 keeps the spaces inside the value; a line with fewer than
					// three fields fails with its line number.
					packer.add(line.split(" ", 3));
				} catch (RuntimeException e) {
					throw new IOException(args[0] + ":" + number + ": " + e.getMessage(), e);
				}
			}
		}
		// Runs only after every line is read, since the language list may come after the keyed
		// ids.
		packer.checkLanguages();
		File out = new File(args[1]);
		out.getParentFile().mkdirs();
		try (FileOutputStream file = new FileOutputStream(out)) {
			file.write(packer.pack());
		}
	}

	void add(String[] fields) throws IOException {
		String kind = fields[0];
		int id = id(fields[1]);
		String value = fields[2];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int type;
		if (kind.equals("string")) {
			type = STRING;
			out.write(value.getBytes(StandardCharsets.UTF_8));
		} else if (kind.equals("list")) {
			type = STRINGS;
			// Items are separated by " | " with its spaces; the count is one byte and each length
			// two, so at most 255 items of at most 65535 UTF-8 bytes.
			String[] items = value.split(" \\| ");
			if (fields[1].equals(LANGUAGE_KEYS)) {
				languages = items;
			}
			out.writeByte(items.length);
			for (String item : items) {
				byte[] raw = item.getBytes(StandardCharsets.UTF_8);
				out.writeShort(raw.length);
				out.write(raw);
			}
		} else if (kind.equals("image")) {
			// A blank placeholder: width, height and one ARGB colour for every pixel.
			type = IMAGE;
			String[] size = value.split(" ");
			BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
					BufferedImage.TYPE_INT_ARGB);
			// Parsed as a long so colours with a high alpha fit: "FF336699" becomes 0xFF336699,
			// the int -13408615, where Integer.parseInt would throw.
			int colour = (int) Long.parseLong(size[2], 16);
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					image.setRGB(x, y, colour);
				}
			}
			ImageIO.write(image, "png", out);
		} else if (kind.equals("frames")) {
			// Groups "IMAGE X Y W H", or "N of IMAGE X Y W H" for N alike, in SaveRecord's layout.
			type = FRAMES;
			List<int[]> frames = new ArrayList<>();
			for (String group : value.split(", ")) {
				// "3 of 7 0 0 16 16, 7 16 0 16 16" gives four frames, the first three one shared
				// array.
				String[] parts = group.split(" of ");
				String[] numbers = parts[parts.length - 1].split(" ");
				int[] frame = new int[5];
				// Numbers after the fifth are ignored; fewer than five throw.
				for (int i = 0; i < 5; i++) {
					frame[i] = Integer.parseInt(numbers[i]);
				}
				for (int n = parts.length == 2 ? Integer.parseInt(parts[0]) : 1; n > 0; n--) {
					frames.add(frame);
				}
			}
			// The frame count is one byte.
			out.writeByte(frames.size());
			for (int[] frame : frames) {
				out.writeByte(0);
				out.writeInt(frame[0]);
				out.writeShort(frame[1]);
				out.writeShort(frame[2]);
				out.writeShort(frame[3]);
				out.writeShort(frame[4]);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeBoolean(false);
			}
		} else if (kind.equals("sound")) {
			// "DATA-ID LENGTH": the entry names its data block and has an empty header; the data
			// is LENGTH placeholder bytes.
			type = SOUND;
			String[] parts = value.split(" ");
			// The data entry is put first, so a sound whose own id equals DATA-ID fails as given
			// twice.
			int dataId = Integer.parseInt(parts[0]);
			out.writeInt(dataId);
			out.writeShort(0);
			put(dataId, new Entry(SOUND_DATA, new byte[Integer.parseInt(parts[1])]));
		} else {
			throw new IllegalArgumentException("unknown kind " + kind);
		}
		put(id, new Entry(type, bytes.toByteArray()));
	}

	/** "N" is the id N; "N*KEY" is N times KEY's hashCode, with int overflow, as getStringForKeys. */
	int id(String text) {
		int star = text.indexOf('*');
		if (star < 0) {
			return Integer.parseInt(text);
		}
		String key = text.substring(star + 1);
		// Grouped by the number's text, so "3*de" and "03*de" are checked apart.
		keyed.computeIfAbsent(text.substring(0, star), k -> new TreeSet<>()).add(key);
		// "3*de" gives 3 * "de".hashCode() = 3 * 3201 = 9603.
		return Integer.parseInt(text.substring(0, star)) * key.hashCode();
	}

	void put(int id, Entry entry) {
		// Also rejects two keyed products that happen to be equal.
		if (entries.put(id, entry) != null) {
			throw new IllegalArgumentException("id " + id + " is given twice");
		}
	}

	void checkLanguages() {
		TreeSet<String> all = new TreeSet<>(java.util.Arrays.asList(languages));
		for (Map.Entry<String, TreeSet<String>> entry : keyed.entrySet()) {
			// Every keyed number must come with exactly the listed keys, none missing and none
			// extra.
			if (!entry.getValue().equals(all)) {
				throw new IllegalArgumentException(entry.getKey() + " is given for " + entry.getValue()
						+ ", not for every language " + all);
			}
		}
	}

	/** The layout Main.loadIndex reads: the table, an empty alt table, then the data blocks. */
	byte[] pack() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(entries.size());
		int end = 0;
		for (Map.Entry<Integer, Entry> entry : entries.entrySet()) {
			// Offsets are cumulative ends: blocks of 10 and 5 bytes give 10 and 15, each block
			// starting at the end before it.
			end += entry.getValue().data.length;
			if (end > 0xFFFF) {
				throw new IllegalArgumentException("the data blocks pass the 16-bit end offsets");
			}
			// TreeMap order puts negative keyed ids first.
			out.writeInt(entry.getKey());
			out.writeShort(end);
			out.writeByte(entry.getValue().type);
		}
		// The empty alt table is just its count of 0.
		out.writeShort(0);
		for (Entry entry : entries.values()) {
			out.write(entry.data);
		}
		return bytes.toByteArray();
	}
}
