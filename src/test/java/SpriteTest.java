/*
 * Checks Sprite's animation end actions, velocity scripts, particle emitters, and the image
 * manipulation it picks from its velocity. sprite() writes a frame stream by hand, feeds it to
 * readFrames, then resets and activates the result. check() draws onto the shared screen image and
 * compares the pixels it reads back against the expected colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest extends Phone {
	/**
	 * Colours are in ARGB4444 with full alpha. check widens each 4-bit channel by multiplying it
	 * by 0x11, so G = 0xF0F0 becomes 0x00FF00.
	 */
	static final int R = 0xFF00, G = 0xF0F0, B = 0xF00F, W = 0xFFFF;
	static Image screen;

	@BeforeClass
	public static void setUp() throws Exception {
		screen = art();
	}

	/** A sprite of its own frames: entries frame entries, each frames images of w x h stacked. */
	static Sprite sprite(int transform, boolean rotated, int entries, int frames, int w, int h, int... pixels)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(transform);
		if (transform == 2) {
			out.writeBoolean(rotated);
		}
		out.write(new byte[] { (byte) entries, 0, 1 });
		for (int e = 0; e < entries; e++) {
			out.write(new byte[] { 1, 1, 1, 1, 0, 0, (byte) frames });
			out.writeShort(w);
			// An entry's frames are stacked vertically in one image, h * frames high, and any
			// pixels beyond those given are padded with W.
			out.writeShort(h * frames);
			for (int i = 0; i < w * h * frames; i++) {
				out.writeShort(i < pixels.length ? pixels[i] : W);
			}
		}
		Sprite s = new Sprite();
		s.readFrames(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		s.resetToStart();
		s.reset();
		s.setActive(true);
		return s;
	}

	@Test
	public void animationEndFlags() throws Exception {
		for (int flags : new int[] { 0, 1, 2, 4, 8, 16 }) {
			Sprite s = sprite(0, false, 2, 3, 1, 1);
			s.frameIndex = 1;
			s.endFlags = (byte) flags;
			s.start();
			for (int i = 0; i < 5; i++) {
				assertTrue(s.isAnimating());
				s.update();
			}
			assertFalse("the animation ends after its last frame", s.isAnimating());
			// Each end flag value picks one outcome after the last frame: 1 rewinds frameTime to
			// 0, 2 hides the sprite, 4 stops it, 8 mirrors it, and 16 resets frameIndex to 0. A
			// value of 0 does none of these.
			assertEquals("frame with end flags " + flags, flags == 1 ? 0 : 2, get(s, "frameTime"));
			assertEquals("shown", flags != 2, s.active);
			assertEquals("running", flags != 4, s.running);
			assertEquals("mirrored", flags == 8, s.mirrored);
			assertEquals("frame index", flags == 16 ? 0 : 1, s.frameIndex);
		}
		Sprite looping = sprite(0, false, 1, 3, 1, 1);
		looping.repeatCount = 0;
		looping.start();
		for (int i = 0; i < 20; i++) {
			looping.update();
		}
		assertTrue("a repeat count of 0 loops", looping.isAnimating());
	}

	@Test
	public void scriptsSetOrAddVelocityAndLoop() throws Exception {
		Sprite s = sprite(0, false, 1, 1, 1, 1);
		s.dx = s.dy = 0;
		// The script reads as tick, dx, dy triples: at tick 2 it sets velocity (1, 0), and at tick
		// 4 it sets (0, -1). The new velocity already moves the sprite in that same update, as xs
		// shows.
		s.script = new byte[] { 2, 1, 0, 4, 0, -1 };
		s.scriptLoopLimit = 1;
		int[] xs = new int[6], ys = new int[6];
		for (int i = 0; i < 6; i++) {
			s.update();
			xs[i] = s.x;
			ys[i] = s.y;
		}
		assertEquals("set at tick 2, then at tick 4, and kept", Arrays.toString(new int[] { 0, 1, 2, 2, 2, 2 }),
				Arrays.toString(xs));
		assertEquals(Arrays.toString(new int[] { 0, 0, 0, -1, -2, -3 }), Arrays.toString(ys));
		// With scriptLoopLimit 1 the script runs once and ends at index -1.
		assertEquals(-1, s.scriptIndex);

		Sprite adding = sprite(0, false, 1, 1, 1, 1);
		adding.dx = adding.dy = 0;
		adding.script = new byte[] { 1, 1, 0 };
		adding.scriptFlags = 1;
		for (int i = 0; i < 3; i++) {
			adding.update();
		}
		assertEquals("adds every loop without a limit", 3, adding.dx);
		// With scriptFlags 1 the script adds instead of setting, so dx goes 1, 2, 3 and x grows by
		// 1 + 2 + 3.
		assertEquals(1 + 2 + 3, adding.x);
	}

	@Test
	public void particlesSpawnWithinRangeAndEndWithTheirLifetime() throws Exception {
		Sprite s = new Sprite();
		s.readProperties(stream(7, 0, 5, 11, 4, 12, 6, 13, 5, 14, 1, 15, 3));
		// An interval of 1 and a maximum of 3 store a jitter of 2. noJitter's equal values of 2
		// and 2 leave none.
		assertEquals("jitter is stored above the interval", 2, s.spawnJitter);
		Sprite one = new Sprite();
		one.readProperties(stream(7, 0, 3, 11, 1, 12, 6, 13, 5));
		Sprite noJitter = new Sprite();
		noJitter.readProperties(stream(7, 0, 5, 11, 4, 12, 6, 13, 5, 14, 2, 15, 2));
		// the original, a copy, a buffer of one particle, and a maximum interval equal to the interval
		for (Sprite e : new Sprite[] { s, new Sprite(s), one, noJitter }) {
			e.resetToStart();
			e.reset();
			e.setActive(true);
			e.start();
			int most = 0;
			for (int tick = 0; tick < 11; tick++) {
				assertTrue("alive until its lifetime", e.active);
				e.update();
				byte[] p = (byte[]) get(e, "particles");
				int alive = 0;
				// Particles are three-byte records: a remaining life, which counts as alive while
				// above 0 and never exceeds 3, followed by two coordinates that stay within 4.
				for (int n = 0; n < p.length; n += 3) {
					if (p[n] > 0) {
						alive++;
						assertTrue(Math.abs(p[n + 1]) < 5 && Math.abs(p[n + 2]) < 5);
						assertTrue("a particle ends after the last frame", p[n] <= 3);
					}
				}
				most = Math.max(most, alive);
			}
			assertTrue(most > 0);
			assertFalse(e.active || e.running);
		}
	}

	@Test
	public void facingPicksTheManipulation() throws Exception {
		int[] square = { R, G, B, W };
		check(sprite(2, false, 1, 1, 2, 2, square), 1, 0, 8, 10, R, G, B, W);
		check(sprite(2, false, 1, 1, 2, 2, square), -1, 0, 10, 10, G, R, W, B);
		// Transform 2 keeps the art as it is for right, drawn at (8, 10), and mirrors it for left.
		// With rotated set, moving down flips the square vertically and draws it at (10, 8).
		check(sprite(2, true, 1, 1, 2, 2, square), 0, 1, 10, 8, B, W, R, G);
		// Transform 4 treats the art as facing up and lets the larger velocity component choose:
		// right turns it clockwise, left counter-clockwise, and down half a turn.
		check(sprite(4, false, 1, 1, 2, 2, square), 0, -1, 10, 10, R, G, B, W);
		check(sprite(4, false, 1, 1, 2, 2, square), -2, 1, 10, 10, G, W, R, B);
		check(sprite(4, false, 1, 1, 2, 2, square), 2, 1, 8, 10, B, R, W, G);
		check(sprite(4, false, 1, 1, 2, 2, square), 1, 2, 10, 8, W, B, G, R);
		Sprite still = sprite(2, false, 1, 1, 2, 2, square);
		// A still sprite keeps the mirroring from its last movement.
		check(still, -1, 0, 10, 10, G, R, W, B);
		check(still, 0, 0, 10, 10, G, R, W, B);
	}

	/** Draws s at (10, 10) moving by (dx, dy) and checks the 2x2 square drawn at (x, y). */
	static void check(Sprite s, int dx, int dy, int x, int y, int... colours) {
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		s.x = s.y = 10;
		s.dx = dx;
		s.dy = dy;
		assertTrue(s.draw(0, 0));
		int[] expected = new int[4], seen = new int[4];
		for (int i = 0; i < 4; i++) {
			int c = colours[i];
			expected[i] = (c >> 8 & 0xF) * 0x110000 | (c >> 4 & 0xF) * 0x1100 | (c & 0xF) * 0x11;
			seen[i] = rgb(screen, x + i % 2, y + i / 2);
		}
		assertEquals("moving " + dx + "," + dy, Arrays.toString(expected), Arrays.toString(seen));
	}
}
