/*
 * Tests GameCanvas's high-score table, its save and load of player records, and GMIDlet's sound
 * handles, on one MIDlet started once for the whole class. Private tables are written and read
 * through reflection. Records go through a byte array via saveScores and loadScores, and players
 * are added, renamed and deleted with key presses on the menus. The canvas is shared by all tests,
 * so each test sets up the tables it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest extends Phone {

	@BeforeClass
	public static void setUp() throws Exception {
		start(128);
	}

	@AfterClass
	public static void tearDown() {
		stopMidlet();
	}

	/**
	 * Exactly five scores are expected. A positive score gets the name "N" plus the score and a
	 * zero gets null, so the test can see which name moved to which rank.
	 */
	static void table(int... scores) {
		set(canvas, "topScores", new short[] { (short) scores[0], (short) scores[1], (short) scores[2], (short) scores[3],
				(short) scores[4] });
		String[] names = new String[5];
		for (int i = 0; i < 5; i++) {
			names[i] = scores[i] > 0 ? "N" + scores[i] : null;
		}
		set(canvas, "topNames", names);
	}

	@Test
	public void insertScoreCarriesTheTableDown() {
		table(50, 40, 30, 0, 0);
		// 35 lands between 40 and 30. 30 moves down to rank four and the last zero drops off. The
		// new rank takes the name of the selected player's record.
		ScrollMenu shown = canvas.insertScore(35);
		assertArrayEquals(new short[] { 50, 40, 35, 30, 0 }, (short[]) get(canvas, "topScores"));
		// Element 0 of a record is the player's name.
		Object me = ((Object[]) ((Vector<?>) get(canvas, "records")).elementAt((Integer) get(canvas, "selected")))[0];
		assertEquals(Arrays.asList("N50", "N40", me, "N30", null), Arrays.asList((String[]) get(canvas, "topNames")));
		ArrayList<Integer> marks = new ArrayList<Integer>();
		for (Object item : (Vector<?>) get(shown, "items")) {
			marks.add(((MenuItem) item).color);
		}
		// -1 is the colour of every unmarked row.
		assertEquals("only the new rank is marked", Arrays.asList(-1, -1, 0xffffff, -1, -1), marks);
		assertNull(shown.rightSoftKey);
		assertNull("no zero score", canvas.insertScore(0));
		table(50, 40, 30, 20, 10);
		// 10 only equals the fifth score, so it is not entered.
		assertNull("below the fifth", canvas.insertScore(10));
		canvas.insertScore(45);
		assertArrayEquals(new short[] { 50, 45, 40, 30, 20 }, (short[]) get(canvas, "topScores"));
	}

	/** Saves as GameCanvas.saveSettings does, then reads back into fresh tables; returns the data. */
	static byte[] saveAndLoad() {
		// The leading spare byte makes sure the offset argument is honoured. The array is 92
		// bytes, so recordSize is 91.
		byte[] data = new byte[1 + GameCanvas.recordSize()];
		canvas.saveScores(data, 1);
		set(canvas, "records", new Vector<Object>());
		set(canvas, "deletedRecords", null);
		canvas.loadScores(data, 1);
		return data;
	}

	static ArrayList<String> players() {
		ArrayList<String> list = new ArrayList<String>();
		for (Object record : (Vector<?>) get(canvas, "records")) {
			// Shows each record as name#id, taking the id from element 20 of its slot array.
			list.add(((Object[]) record)[0] + "#" + ((short[]) ((Object[]) record)[1])[20]);
		}
		return list;
	}

	@Test
	public void recordLayoutsAndIdsAfterRenameAndDelete() throws Exception {
		table(500, 300, 0, 0, 0);
		slots(0)[4] = 0x1234;
		slots(0)[5] = 2;
		slots(0)[6] = 7;
		slots(0)[7] = 9;
		byte[] data = saveAndLoad();
		// Byte 1 is the selected player. From byte 2 come five entries of 18 bytes: a big-endian
		// score (500 is 0x01F4), then 16 bytes of name ending in a zero.
		assertEquals(92, data.length);
		assertEquals("selected", 0, data[1]);
		assertArrayEquals(new byte[] { 1, (byte) 0xF4, 'N', '5', '0', '0', 0 }, Arrays.copyOfRange(data, 2, 9));
		assertArrayEquals("16 bytes a name", new byte[] { 1, 0x2C, 'N', '3' }, Arrays.copyOfRange(data, 20, 24));
		RecordStore p = RecordStore.openRecordStore("p", false);
		byte[] stored = p.getRecord(1);
		p.closeRecordStore();
		// The player record is 41 bytes. The name is padded into the first 16, and from byte 21
		// come slot short 4 as two bytes, then slots 5 to 7 as one byte each.
		assertEquals(41, stored.length);
		assertEquals(t[25], new String(stored, 0, 16).trim());
		assertArrayEquals(new byte[] { 0x12, 0x34, 2, 7, 9 }, Arrays.copyOfRange(stored, 21, 26));
		assertArrayEquals(new short[] { 500, 300, 0, 0, 0 }, (short[]) get(canvas, "topScores"));
		assertEquals("N500", ((String[]) get(canvas, "topNames"))[0]);
		assertEquals(Arrays.asList(t[25] + "#1"), players());
		assertEquals(0x1234, slots(0)[4]);

		choose(t[19]);
		choose(t[20]);
		press('2');
		press(LEFT_SOFT);
		waitFor("the new player", () -> state() == 3 && entries(menu()).contains("A"));
		// The first save gives the new player its id, and the save inside saveAndLoad must keep
		// that id rather than hand out another.
		canvas.saveScores(new byte[92], 0);
		saveAndLoad();
		assertEquals("a second save keeps the new player's id", Arrays.asList(t[25] + "#1", "A#2"), players());

		press(RIGHT_SOFT);
		waitFor("the name entry", () -> state() == 4);
		press('2');
		press(LEFT_SOFT);
		waitFor("the rename", () -> state() == 3 && entries(menu()).contains("AA"));
		// After a rename the id is negative until the next save, which turns it back to 2.
		assertEquals("a rename marks the record changed", "AA#-2", players().get(1));
		saveAndLoad();
		assertEquals(Arrays.asList(t[25] + "#1", "AA#2"), players());

		choose(t[25]);
		choose(t[19]);
		waitFor("the players", () -> state() == 3);
		press(RIGHT_SOFT);
		waitFor("the name entry", () -> state() == 4);
		// Each right soft key press deletes one character. With the name emptied, the left soft
		// key removes the player.
		for (int i = 0; i < 6; i++) {
			press(RIGHT_SOFT);
		}
		press(LEFT_SOFT);
		waitFor("the delete", () -> state() == 3 && !entries(menu()).contains(t[25]));
		byte[] last = new byte[92];
		canvas.saveScores(last, 0);
		set(canvas, "records", new Vector<Object>());
		// A null array makes loadScores read from the record store, which the last save left
		// without the deleted player.
		canvas.loadScores(null, 0);
		assertEquals("the deleted id is skipped", Arrays.asList("AA#2"), players());
	}

	@Test
	public void soundsAreReadByHandleAndPlayOneAtATime() throws Exception {
		// Handles 0 and 5 must share one Sound. Handle 6 has an unknown type and stays null.
		midlet.readSounds(stream(0, 3, 1, 0, 1, 7, 0, 2, 0, 5, 0, 0, 9, 0, 1, 6, 0, 0, 2, 0, 2, 8, 9, 0, 1, 2, 0, 0));
		Sound[] sounds = (Sound[]) get(midlet, "sounds");
		assertSame("one sound for two handles", sounds[0], sounds[5]);
		assertNull("an unknown type", sounds[6]);
		assertNotNull("a tone", sounds[2]);
		// Sets bits 1 and 2, the flags the options test ties to sound effects and to music.
		midlet.setFlag(3, true);
		midlet.playSound(0);
		midlet.playSound(2);
		assertEquals("the earlier sound stops", Sound.SOUND_STOPPED, sounds[0].getState());
		assertEquals(Sound.SOUND_PLAYING, sounds[2].getState());
		// Handles 9 and 4 have no sound, so the current sound stays sounds[2].
		midlet.playSound(9);
		midlet.playSound(4);
		assertSame("a handle without a sound plays nothing", sounds[2], get(midlet, "currentSound"));
		assertNotSame(sounds[0], sounds[2]);
	}
}
