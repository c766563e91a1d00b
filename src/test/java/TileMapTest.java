/*
 * Tests TileMap's tile flags, collision scans, tile scripts, raycasts and ring-buffered drawing.
 * Each map comes from map(), which writes it as a byte stream: width and height, one byte per
 * cell, a fixed block of images and default flags, then flag pairs, sub-flag pairs and scripts.
 * Tiles are 8 pixels and are drawn into 128 x 106 buffers set up once. The drawing tests read the
 * shared screen image, where tile 3 shows GROUND and tile 4 shows LEDGE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest extends Phone {
	static final int GROUND = 0x775522, LEDGE = 0xeeeeee;
	static Image screen;

	@BeforeClass
	public static void setUp() throws Exception {
		screen = art();
		TileMap.initBuffers(128, 106);
	}

	/**
	 * A map of the given rows (a character a cell, '.' is 0, digits and letters their value in base
	 * 36) with default flags 0x40, /t0's images 0 and 1 in slots 3 and 4, flags and sub-flags as
	 * (tile, value) pairs, and scripts that start with their tile.
	 */
	static TileMap map(String[] rows, int[] flags, int[] subFlags, int[]... scripts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(rows[0].length());
		out.writeShort(rows.length);
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				// Letters count in base 36, so 'a' to 'h' give tiles 10 to 17.
				out.writeByte(c == '.' ? 0 : Character.digit(c, 36));
			}
		}
		out.write(new byte[] { 2, 15, 0, 3, 3, 0, 4, 4, 0x40 });
		for (int[] pairs : new int[][] { flags, subFlags }) {
			out.writeShort(pairs.length / 2);
			for (int v : pairs) {
				out.writeByte(v);
			}
		}
		out.writeShort(scripts.length);
		for (int[] script : scripts) {
			out.writeByte(script.length);
			for (int v : script) {
				out.writeByte(v);
			}
		}
		TileMap map = new TileMap(null, 128, 106);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		map.setBounds(0, 0, 1, 1);
		return map;
	}

	static Sprite sprite(int template, int x, int y) {
		Sprite s = new Sprite();
		s.loadTemplate(template);
		s.x = x;
		s.y = y;
		return s;
	}

	static int cell(TileMap map, int x, int y) {
		// The row stride of 20 fits only the 20-column maps built in these tests.
		return ((byte[]) get(map, "tileData"))[x + y * 20];
	}

	static final String EMPTY = "....................";

	@Test
	public void flagsSubFlagsAndCheckCollision() throws Exception {
		TileMap map = map(new String[] { EMPTY, ".3.9.1.6.7..........", EMPTY }, new int[] { 3, 5, 9, 5, 7, 8 },
				new int[] { 9, 0x50 }, new int[] { 7, 0 });
		assertEquals(5, map.getTileFlags(9, 9));
		// Point (25, 9) lies in cell (3, 1), which holds tile 9. Its sub-flags 0x50 leave the top
		// quadrants at 0 and set the bottom ones to 1.
		assertEquals("top-left quadrant", 0, map.getTileFlags(25, 9));
		assertEquals("top-right quadrant", 0, map.getTileFlags(29, 9));
		assertEquals("bottom-left quadrant", 1, map.getTileFlags(25, 13));
		assertEquals("bottom-right quadrant", 1, map.getTileFlags(29, 13));
		assertEquals("tiles 0 to 2 have no flags", 0, map.getTileFlags(41, 9));
		assertEquals("default flags", 0x40, map.getTileFlags(57, 9));
		assertEquals("outside the map", 0, map.getTileFlags(-8, 9));

		Sprite s = sprite(7, 12, 12);
		// Tile 3's flags 5 yield 1 both as the low bits for a plain sprite and as the lock bits
		// for a monster's shot.
		assertEquals("a plain sprite gets the low bits", 1, map.checkCollision(s));
		s.userData = new Shooter();
		assertEquals("a monster's shot gets the lock bits", 1, map.checkCollision(s));
		s.x = 76;
		assertEquals(2, map.checkCollision(s));
		// Tile 7 at x 76 has a script, but only the player's shot runs it, and that run clears
		// cell (9, 1).
		assertEquals("no script for a monster's shot", 0, map.strengthCount);
		map.player = new Shooter();
		s.userData = map.player;
		assertEquals(2, map.checkCollision(s));
		assertEquals("the player's shot runs the script", 1, map.strengthCount);
		assertEquals(0, cell(map, 9, 1));
	}

	@Test
	public void scanCollisionOrsTheTilesUnderTheBoxAndRunsTheirScripts() throws Exception {
		TileMap map = map(new String[] { EMPTY, ".34.9.7.............", EMPTY }, new int[] { 3, 5, 4, 0x10 },
				new int[] { 9, 0x50 }, new int[] { 7, 0 });
		Sprite monster = sprite(1, 16, 12);
		// A template 1 sprite at (16, 12) covers tiles 3 and 4, so their flags 5 and 0x10 are ORed
		// into 0x15. The same value is also left in elapsed.
		assertEquals(0x15, map.scanCollision(monster, false));
		assertEquals(0x15, monster.elapsed);
		assertEquals("the empty top of a half block", 0, map.scanCollision(sprite(7, 36, 9), false));
		assertEquals("its solid bottom", 1, map.scanCollision(sprite(7, 36, 13), false));
		map.scanCollision(sprite(7, 52, 12), true);
		assertEquals("skipScripts runs no script", 7, cell(map, 6, 1));
		map.scanCollision(sprite(7, 52, 12), false);
		assertEquals(0, cell(map, 6, 1));
		assertEquals(1, map.strengthCount);
	}

	@Test
	public void eachScriptOp() throws Exception {
		TileMap map = map(new String[] { EMPTY, ".56789abcdefgh......", EMPTY, EMPTY, EMPTY, EMPTY }, new int[0], new int[0],
				new int[] { 5, 0 }, new int[] { 6, 1, 2 }, new int[] { 7, 2, 4 }, new int[] { 8, 3, 0, 12, 0, 5, 4 },
				new int[] { 9, 4 }, new int[] { 10, 8, -3 }, new int[] { 11, 9, 1 }, new int[] { 12, 12, 0 },
				new int[] { 13, 13, 5 }, new int[] { 14, 14, 2 }, new int[] { 15, 14, 1 }, new int[] { 16, 14, 5, 0 },
				new int[] { 17, 14, 9, 0 });
		Sprite shown = sprite(8, 0, 0);
		map.sprites = new Sprite[] { shown };
		for (int x = 1; x <= 11; x++) {
			// Sprites centred on cells 1 to 11 of row 1 run the scripts of tiles 5 to 15. Tiles 16
			// and 17 are kept for the checks after reset.
			map.scanCollision(sprite(7, x * 8 + 4, 12), false);
		}
		assertEquals("0 strength", 1, map.strengthCount);
		assertEquals(0, cell(map, 1, 1));
		assertEquals("1 ammo", 1, map.ammoCount);
		assertEquals(2, map.ammoCell);
		assertEquals(0, cell(map, 2, 1));
		assertEquals("2 changes the cell", 4, cell(map, 3, 1));
		assertTrue(map.dirty);
		// Op 3 takes the operands 0, 12, 0, 5, 4 and puts tile 4 at column 12, row 5.
		assertEquals("3 changes another cell", 4, cell(map, 12, 5));
		assertTrue("4 the flag", map.flagSet);
		assertEquals("8 points", 300, map.score);
		assertEquals(1, map.bonusCount);
		assertEquals(0, cell(map, 6, 1));
		assertEquals("9 a message", 1, map.trigger);
		assertTrue("12 a map sprite", shown.active && shown.running);
		assertEquals(8 * 8 + 4, shown.x);
		assertEquals(12, shown.y);
		assertEquals("13 protection", 50, map.protectionTime);
		// Tile 14 (operand 2) at column 10 and tile 15 (operand 1) at column 11 both set a
		// checkpoint. The higher operand wins and keeps the focus at 10 * 8 + 4.
		assertEquals("14 a checkpoint, the highest code wins", 10 * 8 + 4, map.focusX);
		assertEquals(12, map.focusY);

		map.reset();
		Sprite shot = sprite(7, 12 * 8 + 4, 12);
		map.player = new Shooter();
		shot.userData = map.player;
		map.checkCollision(shot);
		assertEquals("a player's shot does not move the checkpoint", 10 * 8 + 4, map.focusX);
		// For a player's shot, tile 16's op 14 is skipped together with its operand 5, so the op 0
		// that follows still counts strength.
		assertEquals("but its operand is skipped", 1, map.strengthCount);
		map.scanCollision(sprite(7, 13 * 8 + 4, 12), false);
		assertEquals(13 * 8 + 4, map.focusX);
	}

	@Test
	public void raycastStopsAtTheFirstBlockingTile() throws Exception {
		TileMap map = map(new String[] { EMPTY, "....4...3...........", EMPTY, "...3................", EMPTY, EMPTY, EMPTY,
				EMPTY, EMPTY }, new int[] { 3, 5, 4, 0x11 }, new int[0]);
		// The ray going right from (52, 12) meets tile 3 at column 8, which starts at x 64. A ray
		// that stops at 60 ends short of it.
		assertEquals("the wall's lock bits", 1, map.raycast(52, 12, 100, 12, true));
		assertEquals("short of the wall", 0, map.raycast(52, 12, 60, 12, true));
		assertEquals("the ledge's lock bits", 4, map.raycast(60, 12, 4, 12, true));
		assertEquals("the ledge's low bits", 1, map.raycast(60, 12, 4, 12, false));
		assertEquals("diagonally", 1, map.raycast(4, 4, 60, 60, true));
		// Along y = x + 8 the ray crosses x 24 to 31 at y 32 to 39, which is row 4. That passes
		// below tile 3 in cell (3, 3), the cell the first diagonal hits.
		assertEquals("diagonally past it", 0, map.raycast(4, 12, 60, 68, true));
	}

	@Test
	public void theSecondMapRepeatReadsAndRedrawsItsCells() throws Exception {
		TileMap map = map(new String[] { EMPTY, "3...9.7.............", EMPTY }, new int[] { 3, 5 }, new int[] { 9, 0x50 },
				new int[] { 7, 2, 4 });
		map.setBounds(0, 0, 2, 1);
		// x 150 is column 18 of the first 160-pixel repeat. The ray reaches x 160, which is column
		// 0 of the second repeat and holds tile 3.
		assertEquals("a ray into the next repeat meets its first wall", 1, map.raycast(150, 12, 180, 12, true));
		assertEquals("the solid bottom of a half block", 1, map.scanCollision(sprite(7, 160 + 36, 13), true));
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		map.scrollTo(160, 0);
		map.scanCollision(sprite(7, 160 + 52, 12), false);
		map.draw(160, 0);
		// Tile 7's script turned its cell into tile 4, and that cell appears at screen x 52 in the
		// view scrolled to 160.
		assertEquals("the changed cell is redrawn", LEDGE, rgb(screen, 52, 12));
	}

	@Test
	public void scrollToAndDrawOverTheRingBuffer() throws Exception {
		String[] rows = new String[28];
		for (int y = 0; y < rows.length; y++) {
			rows[y] = "";
			for (int x = 0; x < 40; x++) {
				rows[y] += (x + y) % 2 == 0 ? '3' : '4';
			}
		}
		TileMap map = map(rows, new int[0], new int[0]);
		int[][] views = new int[27][];
		for (int i = 0; i < 24; i++) {
			// The views drift diagonally with offsets of i % 3 and i % 5, then jump back. y stops
			// at row 14, so the 106-pixel view stays inside the 224-pixel map.
			views[i] = new int[] { i * 8 + i % 3, Math.min(i, 14) * 8 + i % 5 };
		}
		views[24] = new int[] { 16, 16 };
		views[25] = new int[] { 8, 9 };
		views[26] = new int[] { 13, 3 };
		for (int[] v : views) {
			map.scrollTo(v[0], v[1]);
			map.draw(v[0], v[1]);
			for (int x = 0; x < 128; x += 9) {
				for (int y = 0; y < 106; y += 7) {
					int col = (x + v[0]) >> 3, row = (y + v[1]) >> 3;
					assertEquals("view " + v[0] + "," + v[1] + " at " + x + "," + y, (col + row) % 2 == 0 ? GROUND : LEDGE,
							rgb(screen, x, y));
				}
			}
		}
		// Both (13, 3) and (14, 1) fall in tile column 1, row 0, so scrollTo reports that no new
		// tiles are needed.
		assertFalse("the same top-left tile draws nothing new", map.scrollTo(14, 1));
	}
}
