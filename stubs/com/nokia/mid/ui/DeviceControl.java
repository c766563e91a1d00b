// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
package com.nokia.mid.ui;

/**
 * The phone's lights and vibrator: the stand-in keeps what was last asked of them.
 */
public class DeviceControl {
	/** The level the lights were last set to, 0 to 100. */
	public static int lights;
	/** How long the vibrator was last started for, in ms. */
	public static long vibra;

	public static void setLights(int num, int level) {
		// Ignores num, which picks the light on the real call.
		lights = level;
	}

	public static void startVibra(int freq, long duration) {
		vibra = duration;
	}
}
