/*
 * Tests GMIDlet's frame reader and its tile and number drawing. readFrame gets hand-built byte
 * streams and its arrays are compared element by element. The drawing calls paint into one 128x128
 * image that Phone.art sets up with the game's frames and sprite templates, and single pixels are
 * read back as hex RGB. The shared static spriteData is put back after the reader test so that the
 * drawing test still sees the loaded frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GMIDletTest extends Phone {
	/**
	 * This hides Phone.screen. Drawing here goes to this image, not to the emulator's display.
	 */
	static Image screen;

	@BeforeClass
	public static void setUp() throws Exception {
		screen = art();
	}

	@Test
	public void readFrameAllocatesReusesOrSkips() throws Exception {
		// allocateFrames replaces the static table, so the loaded frames are kept here and
		// restored in the finally block.
		short[][] frames = GMIDlet.spriteData;
		try {
			GMIDlet.allocateFrames(2);
			// Each value is a big-endian short. The first frame is width 3, height 2 and six
			// pixels. The next is width 1, height 1, yet six pixels follow. Then comes a width of
			// 0, and finally width 2, height 1 with two pixels.
			DataInputStream in = stream(0, 3, 0, 2, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 1, 0, 1, 0, 9, 0, 8, 0, 7, 0, 6, 0, 5,
					0, 4, 0, 0, 0, 2, 0, 1, 0, 1, 0, 1);
			assertArrayEquals("w*h pixels, then width and height", new short[] { 1, 2, 3, 4, 5, 6, 3, 2 },
					GMIDlet.readFrame(in, 0));
			// Slot 0 already holds an 8-element array, so six pixels are read into it whatever the
			// new width and height are, and 1, 1 lands in the last two places.
			assertArrayEquals("a reused slot reads its own length", new short[] { 9, 8, 7, 6, 5, 4, 1, 1 },
					GMIDlet.readFrame(in, 0));
			assertNull("a width of 0 reads nothing more", GMIDlet.readFrame(in, 1));
			assertNull(GMIDlet.spriteData[1]);
			// With slot -1 nothing is stored, and the array sizes itself from width times height:
			// 2 pixels plus 2 gives 4.
			assertArrayEquals("no slot", new short[] { 1, 1, 2, 1 }, GMIDlet.readFrame(in, -1));
		} finally {
			GMIDlet.spriteData = frames;
		}
	}

	/**
	 * Samples count pixels in one row, step apart, as space-separated six-digit hex.
	 */
	static String colours(int x, int y, int count, int step) {
		String s = "";
		for (int i = 0; i < count; i++) {
			s += String.format("%06x ", rgb(screen, x + i * step, y));
		}
		return s.trim();
	}

	@Test
	public void drawTileAndDrawNumberOffsets() throws Exception {
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		GMIDlet.drawTile(2, 10, 10, 1, 2, 0, 1);
		assertEquals("the lower tile", "00ffff 00ffff 00ffff 000000", colours(10, 10, 3, 3) + " " + colours(10, 14, 1, 1));
		GMIDlet.drawTile(3, 20, 10, 11, 1, 4, 0);
		assertEquals("the fifth column", "ffff00 000000", colours(20, 10, 1, 1) + " " + colours(24, 10, 1, 1));

		g.fillRect(0, 0, 128, 128);
		GMIDlet.drawNumber(3, 1204, 5, 60, 30, 1, false);
		// right to left from x - width: 4 at 56, 0 at 51, 2 at 46, a double gap, 1 at 40, then a blank
		assertEquals("ffff00 ffffff 00ff00 ff0000 000000", colours(56, 30, 1, 1) + " " + colours(51, 30, 1, 1) + " "
				+ colours(46, 30, 1, 1) + " " + colours(40, 30, 1, 1) + " " + colours(35, 30, 1, 1));
		GMIDlet.drawNumber(3, 7, 3, 60, 50, 0, true);
		// The samples are taken at x 48, 52 and 56.
		assertEquals("padded with zeroes", "ffffff ffffff 888888", colours(48, 50, 3, 4));
		GMIDlet.drawNumber(3, 0, 2, 60, 70, 0, false);
		assertEquals("zero shows one 0", "000000 ffffff", colours(52, 70, 2, 4));
	}
}
