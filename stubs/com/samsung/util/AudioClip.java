package com.samsung.util;

/**
 * Stand-in for the phone's own audio API, which no registry serves. It holds the sound data it is
 * given and keeps the clip that plays, in place of the phone's sound hardware.
 */
public class AudioClip {
	/** The clip that plays now, or null when none does. */
	public static AudioClip playing;

	public final byte[] data;
	/** Times to play, -1 for an endless loop. */
	public int loop;

	public AudioClip(int type, byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	/**
	 * Ignores volume and only records the clip; the phone's AudioClip plays the sound.
	 */
	public void play(int loop, int volume) {
		this.loop = loop;
		playing = this;
	}

	public void stop() {
		if (playing == this) {
			playing = null;
		}
	}
}
