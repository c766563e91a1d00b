// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws ARGB4444 pixel arrays onto the Graphics it was made from, through that Graphics'
 * translation and clip.
 */
public class DirectGraphics {
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws the width x height region that starts at offset, one row every scanlength pixels.
	 * The manipulation flips (8192 horizontally, 16384 vertically), then rotates counter-clockwise
	 * by 90, 180 or 270 degrees; a quarter turn swaps the drawn width and height.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		boolean quarter = rotation == 90 || rotation == 270;
		int outW = quarter ? height : width;
		int outH = quarter ? width : height;
		int[] rgb = new int[width * height];
		for (int sy = 0; sy < height; sy++) {
			for (int sx = 0; sx < width; sx++) {
				// format is ignored, so every array is read as ARGB4444; the real call takes other
				// types too.
				int p = pixels[offset + sy * scanlength + sx];
				int argb = ((p >> 12 & 0xF) * 0x11) << 24 | ((p >> 8 & 0xF) * 0x11) << 16
						| ((p >> 4 & 0xF) * 0x11) << 8 | (p & 0xF) * 0x11;
				int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
				int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
				int ox = fx, oy = fy;
				if (rotation == 90) {
					ox = fy;
					oy = width - 1 - fx;
				} else if (rotation == 180) {
					ox = width - 1 - fx;
					oy = height - 1 - fy;
				} else if (rotation == 270) {
					ox = height - 1 - fy;
					oy = fx;
				}
				rgb[oy * outW + ox] = argb;
			}
		}
		g.drawImage(Image.createRGBImage(rgb, outW, outH, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
