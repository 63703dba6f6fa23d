package com.samsung.util;

/**
 * Stand-in for the phone's own audio API, which no registry serves. It holds the sound data it is
 * given and keeps the clip that plays, in place of the phone's sound hardware.
 */
public class AudioClip {
	/** The clip that plays now, or null when none does. */
	public static AudioClip playing;

	public final int type;
	public final byte[] data;
	/** Times to play, -1 for an endless loop; the volume runs from 0 to 5. */
	public int loop;
	public int volume;

	public AudioClip(int type, byte[] data, int offset, int length) {
		this.type = type;
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public void play(int loop, int volume) {
		this.loop = loop;
		this.volume = volume;
		playing = this;
	}

	public void stop() {
		if (playing == this) {
			playing = null;
		}
	}
}
