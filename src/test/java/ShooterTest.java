/*
 * Drives Shooter through firing from a one-shot pool, aiming across a collision map, patrolling,
 * and walking PathNode links built by nodes(). monster() replaces the static spawn table on every
 * call, so a test always reads its shot at [0][0] from the latest monster. Private fields are read
 * and set by name through get and set. The static PathNode list that nodes() fills is cleared once
 * the class is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShooterTest extends Phone {

	@BeforeClass
	public static void setUp() throws Exception {
		art();
		TileMap.initBuffers(128, 106);
	}

	@AfterClass
	public static void tearDown() {
		PathNode.nodes = null;
	}

	/** A monster at (x, y) with a pool of one shot, and a player to aim at. */
	static Shooter monster(int x, int y) {
		Shooter s = new Shooter();
		s.loadTemplate(1);
		s.resetToStart();
		s.reset();
		s.x = x;
		s.y = y;
		Sprite shot = TileMapTest.sprite(5, 0, 0);
		shot.speed = 5;
		Shooter.spawnTable = new Sprite[][] { { shot } };
		return s;
	}

	static Shooter player(int x, int y) {
		Shooter p = new Shooter();
		p.loadTemplate(0);
		p.resetToStart();
		p.x = x;
		p.y = y;
		return p;
	}

	@Test
	public void shootTakesAFreeShotWithAmmoAfterTheFireDelay() throws Exception {
		Shooter s = monster(40, 40);
		Sprite shot = Shooter.spawnTable[0][0];
		GameLevel.frameTime = 10000;
		s.shotsLeft = 2;
		assertSame(shot, s.shoot(Sprite.DIR_RIGHT));
		// The shot starts 4 pixels ahead of the monster's x and takes its own speed 5: 40 + 4 = 44
		// going right here, 40 - 4 = 36 going left later.
		assertEquals(44, shot.x);
		assertEquals(5, shot.dx);
		assertTrue(shot.active);
		assertSame(s, shot.userData);
		assertEquals(1, s.shotsLeft);
		assertNull("the pool's shot is in flight", s.shoot(Sprite.DIR_LEFT));
		shot.setActive(false);
		// The frame time is the same as at the first shot, so the fire delay refuses it. At 2001
		// later the same pooled shot is reused.
		assertNull("within the fire delay", s.shoot(Sprite.DIR_LEFT));
		GameLevel.frameTime = 12001;
		assertSame(shot, s.shoot(Sprite.DIR_LEFT));
		assertEquals(-5, shot.dx);
		assertEquals(36, shot.x);
		shot.setActive(false);
		GameLevel.frameTime = 20000;
		assertNull("no ammo left", s.shoot(Sprite.DIR_UP));
		// A count of 0 refuses to fire, while -1 fires without being decremented.
		s.shotsLeft = -1;
		assertSame("-1 is unlimited", shot, s.shoot(Sprite.DIR_UP));
		assertEquals(-5, shot.dy);
		assertEquals("and stays unlimited", -1, s.shotsLeft);
	}

	/** Updates a monster at (40, 84) once with the player at (px, py); returns its shot's velocity. */
	static String aim(String[] rows, int flags, int px, int py) throws IOException {
		Shooter s = monster(40, 84);
		s.target = player(px, py);
		s.collision = TileMapTest.map(rows, new int[] { 3, 5 }, new int[0]);
		s.flags = flags;
		s.accuracy = 200;
		GameLevel.frameTime = 100000;
		s.update();
		Sprite shot = Shooter.spawnTable[0][0];
		return shot.active ? shot.dx + "," + shot.dy : "none";
	}

	@Test
	public void aimsAtThePlayerInRangeAndClearSight() throws Exception {
		String e = TileMapTest.EMPTY;
		String[] open = { e, e, e, e, e, e, e, e, e, e, e, e, e, e };
		String[] wall = open.clone();
		// Tile 3 at column 7 of row 10 fills x 56 to 63 and y 80 to 87, which blocks the sight
		// line from (40, 84) to (80, 84).
		wall[10] = ".......3............";
		assertEquals("5,0", aim(open, 12, 80, 84));
		assertEquals("-5,0", aim(open, 12, 10, 84));
		assertEquals("a wall between", "none", aim(wall, 12, 80, 84));
		// A target 40 pixels off draws a shot and one 55 off does not. Flags 12 lack bits 1 and 2,
		// which allow the down and up shots checked next.
		assertEquals("out of attack range", "none", aim(open, 12, 95, 84));
		assertEquals("no vertical shots without their flags", "none", aim(open, 12, 42, 20));
		assertEquals("down", "0,5", aim(open, 2, 42, 110));
		assertEquals("up", "0,-5", aim(open, 1, 42, 50));

		Shooter s = monster(40, 84);
		s.target = player(80, 84);
		s.collision = TileMapTest.map(open, new int[0], new int[0]);
		s.accuracy = 200;
		s.dx = 1;
		s.facing = Sprite.DIR_LEFT;
		s.update();
		assertEquals("turns to shoot", (int) Sprite.DIR_RIGHT, get(s, "forcedFacing"));
		for (int i = 0; i < 4; i++) {
			s.update();
		}
		// The first update moved it to 41. It then holds still for four more updates before
		// forcedFacing returns to -1 and it walks on.
		assertEquals("waits after a shot", 41, s.x);
		s.update();
		assertEquals(-1, get(s, "forcedFacing"));
		assertEquals(42, s.x);
	}

	@Test
	public void patrolHopsAroundItsStart() throws Exception {
		Shooter s = monster(0, 0);
		s.startX = 100;
		s.startY = 50;
		s.speed = 3;
		set(s, "turnDistance", 16);
		s.attachToPath(null);
		int least = 100, most = 100, landings = 0;
		for (int i = 0; i < 300; i++) {
			s.update();
			// Screen y grows downward, so hops keep y at or above 50, and each return to 50 counts
			// as a landing.
			assertTrue("hops up from its start height", s.y <= 50);
			landings += s.y == 50 ? 1 : 0;
			least = Math.min(least, s.x);
			most = Math.max(most, s.x);
		}
		assertTrue(landings > 10);
		assertTrue("turns back on both sides", least < 90 && most > 110);
		assertTrue("within the turn distance", least > 100 - 40 && most < 100 + 40);
	}

	/** Path nodes as "x,y:link,link ...", with this weight and no randomness. */
	static PathNode[] nodes(int weight, String spec) throws IOException {
		String[] parts = spec.split(" ");
		PathNode[] nodes = new PathNode[parts.length];
		for (int i = 0; i < nodes.length; i++) {
			String[] xy = parts[i].split(":")[0].split(","), links = parts[i].split(":")[1].split(",");
			int[] bytes = new int[14 + 2 * links.length];
			// Each value sits in the second byte of a two-byte pair whose first byte stays 0, in
			// this order: x, y, the link count, each link, then the block holding the weight.
			bytes[1] = Integer.parseInt(xy[0]);
			bytes[3] = Integer.parseInt(xy[1]);
			bytes[5] = links.length;
			for (int l = 0; l < links.length; l++) {
				bytes[7 + 2 * l] = Integer.parseInt(links[l]);
			}
			int tags = 6 + 2 * links.length;
			bytes[tags + 1] = 2;
			bytes[tags + 3] = weight;
			bytes[tags + 4] = 1;
			nodes[i] = new PathNode();
			nodes[i].load(stream(bytes));
		}
		return PathNode.nodes = nodes;
	}

	@Test
	public void travelsAlongThePathReachingEachNode() throws Exception {
		PathNode[] path = nodes(20, "20,50:1 60,50:0,2 60,30:1");
		Shooter s = monster(0, 0);
		set(s, "pathIndex", (short) 0);
		s.attachToPath(path);
		// The monster is at node 0 after one update. It then covers 40 pixels in 20 ticks and 20
		// pixels in 10 ticks, so 2 pixels a tick. It comes back from node 2 because node 2 links
		// only to node 1.
		int[][] at = { { 1, 20, 50 }, { 21, 60, 50 }, { 31, 60, 30 }, { 41, 60, 50 } };
		int tick = 0;
		for (int[] a : at) {
			while (tick < a[0]) {
				s.update();
				tick++;
			}
			assertEquals("x after " + a[0], a[1], s.x);
			assertEquals("y after " + a[0], a[2], s.y);
		}
	}

	@Test
	public void pathNodePrefersTheLinkTowardANearTarget() throws Exception {
		PathNode[] path = nodes(20, "20,50:1 60,50:0,2 60,30:1");
		Shooter s = monster(0, 0);
		path[1].target = player(0, 50);
		// Node 1 at (60, 50) links left to node 0 and up to node 2. A target at (0, 50) picks node
		// 0 and sets dx to -speed.
		assertSame("toward the target", path[0], path[1].pickNextNode(s, null));
		assertEquals(-s.speed, s.dx);
		path[1].target = player(60, 0);
		assertSame(path[2], path[1].pickNextNode(s, null));
		s.range = 10;
		path[1].target = player(0, 50);
		assertSame("a far target counts for nothing: the later link wins the tie", path[2], path[1].pickNextNode(s, null));
	}
}
