// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
package com.nokia.mid.sound;

/**
 * The phone's speaker, silent here: a sound keeps its state, playing after play and stopped
 * after stop.
 */
public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		// Stays playing until stop, where a real sound stops once its loops end.
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
