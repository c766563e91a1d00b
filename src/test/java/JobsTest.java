/*
 * Runs each of the game's jobs end to end on a freshly booted MIDlet, pressing keys as the phone
 * does and waiting on the canvas state, the current menu and the level's fields through
 * reflection. Tests cover the start screens, movement and pickups in level 0, hit handling, a
 * level that fails to load, winning and losing, the pause menu, save slots, high scores, options,
 * players, help and about, and settings persisting across a restart. Positions are tile
 * coordinates handed to putPlayer. Row 11 is the floor the player walks on in level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.After;
import org.junit.Test;

/** One test a job, through the running MIDlet. */
public class JobsTest extends Phone {

	/**
	 * Every test boots its own MIDlet. Stopping waits for PathNode.nodes to clear, so a level
	 * thread cannot outlive its test.
	 */
	@After
	public void exit() {
		stopMidlet();
	}
	@Test
	public void startShowsLogoLoadingAndMainMenu() throws Exception {
		// boot rather than start, so that the logo and loading screens can be caught before the
		// main menu appears.
		boot(128);
		waitFor("the logo", () -> get(canvas, "logoData") != null);
		assertEquals("the logo's colour", 0x22aa44, pixel(64, 64));
		waitFor("the loading screen", () -> menu() != null && state() == 0);
		assertEquals("the loading picture's colour", 0x884444, pixel(64, 40));
		waitFor("the main menu", () -> menu() == canvas.mainMenu && state() == 2);
		// boot does not set t, so the texts are read once the main menu is up.
		t = GameCanvas.texts;
		assertEquals(Arrays.asList(t[4], t[39], t[9], t[3], t[19], t[7], t[8], t[1]), entries(menu()));
		assertEquals("the top bar", 0x222288, pixel(64, 4));
	}

	@Test
	public void playMovesJumpsCrouchesShootsSwitchesAndPicksUp() throws Exception {
		start(128);
		startLevel0();
		Shooter p = player();
		// The player's pixel is checked 6 rows above its y, shifted down by the level's screen
		// offset.
		assertEquals("the player is drawn", 0x00cc00, pixel(p.x, GameLevel.screenOffsetY + p.y - 6));
		int x = p.x;
		hold(RIGHT, 400);
		assertTrue("walks right", p.x > x);
		x = p.x;
		hold(LEFT, 400);
		assertTrue("walks left", p.x < x);
		press(UP);
		// frameIndex 2 is the jump frame. Landing back on frame 0 at y 94 puts the player on row
		// 11 (11 * 8 + 6).
		waitFor("a jump", () -> p.frameIndex == 2 && p.y < 90);
		waitFor("the landing", () -> p.frameIndex == 0 && p.y == 94);
		press(DOWN);
		waitFor("a crouch", () -> p.frameIndex == 3);
		press(UP);
		waitFor("standing up", () -> p.frameIndex == 0);
		press(FIRE);
		waitFor("a shot", () -> p.lastShot != null && p.lastShot.active && p.frameIndex == 4);
		press('*');
		// '*' moves to the next cell, which starts with 3 shots. '#' then goes back to cell 0.
		waitFor("the next cell", () -> p.spawnIndex == 1 && p.shotsLeft == 3);
		press('#');
		waitFor("the previous cell", () -> p.spawnIndex == 0);
		// putPlayer sets x to col * 8 + 4, so column 6 puts the player at x 52, on the pickup that
		// raises strength to 6.
		putPlayer(6, 11);
		waitFor("strength", () -> p.strength == 6);
		putPlayer(10, 11);
		waitFor("points", () -> (Integer) get(level(), "score") == 200);
		putPlayer(8, 11);
		waitFor("ammo for cell 1", () -> ((byte[]) get(level(), "cellAmmo"))[1] == 4);
		putPlayer(4, 11);
		// The sign's lines are compared with label 0, with spaces dropped because wrapping splits
		// at spaces.
		waitFor("the sign's message", () -> get(level(), "messageLines") != null);
		assertEquals(canvas.labels[0].replace(" ", ""), String.join("", (String[]) get(level(), "messageLines")).replace(" ", ""));
		// Walking away from the sign for 600 ms clears the message.
		hold(RIGHT, 600);
		waitFor("the message to go", () -> get(level(), "messageLines") == null);
		putPlayer(26, 11);
		// The tile grid is 40 columns wide, so this is column 28, row 11, which must become empty
		// once the switch is touched.
		waitFor("the switch to open the gate", () -> ((byte[]) get(get(level(), "camera"), "tileData"))[28 + 11 * 40] == 0);
		putPlayer(29, 11);
		hold(RIGHT, 100);
		// Fires up to 20 times, 400 ms apart, stopping as soon as a hit adds 100 points.
		for (int i = 0; i < 20 && (Integer) get(level(), "score") < 300; i++) {
			press(FIRE);
			sleep(400);
		}
		assertTrue("a monster hit gives points", (Integer) get(level(), "score") >= 300);
		int strength = 0;
		for (Shooter monster : (Shooter[]) get(level(), "monsters")) {
			strength += monster.strength;
		}
		// The monsters' strengths start at 1, 2 and 1, so any hit brings the sum below 4.
		assertTrue("the monsters lose strength", strength < 1 + 2 + 1);
	}

	@Test
	public void twoMonstersHitUnderOneHitAnimationAreBothReleased() throws Exception {
		start(128);
		startLevel0();
		// Pausing stops the game loop, so the hits applied by reflection below are not disturbed
		// by play.
		press(LEFT_SOFT);
		waitFor("the pause menu", () -> menu() == canvas.pauseMenu);
		GameLevel level = level();
		Shooter[] monsters = (Shooter[]) get(level, "monsters");
		Sprite[] fire = ((Sprite[][]) get(level, "fireSprites"))[0];
		Method applyHits = GameLevel.class.getDeclaredMethod("applyHits", Sprite[].class, Shooter.class, Sprite.class);
		applyHits.setAccessible(true);
		for (int i = 0; i < 2; i++) {
			fire[0].x = monsters[i].x;
			fire[0].y = monsters[i].y;
			fire[0].strength = 9;
			fire[0].userData = player();
			fire[0].setActive(true);
			// Each pass places the shot on a monster with strength 9 and the player as its owner,
			// and hands both monsters the same hit animation sprite.
			applyHits.invoke(level, fire, monsters[i], ((Sprite[]) get(level, "hitAnimations"))[0]);
		}
		// Two remain: the first monster was released when the second took over the animation, and
		// the second is still under it.
		assertEquals("the first is released when the second takes its hit animation", 2, get(level, "remainingMonsters"));
		press(RIGHT_SOFT);
		// Resuming lets the animation end, which releases the second monster and brings in the
		// waiting third one.
		waitFor("the second released when the animation ends", () -> (Integer) get(level, "remainingMonsters") == 1);
		assertTrue("the waiting monster comes in", monsters[2].active && monsters[2].running);
	}

	@Test
	public void aLevelThatFailsToLoadIsNotPlayedAndTheNextOneStarts() throws Exception {
		start(128);
		// Level 0 minus its last two bytes is written as cut0 next to the test classes, so
		// startLevel with prefix "/cut" and level 0 loads it.
		byte[] level = Files.readAllBytes(Paths.get(getClass().getResource("/0").toURI()));
		File cut = new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()), "cut0");
		Files.write(cut.toPath(), Arrays.copyOf(level, level.length - 2));
		GameLevel broken = new GameLevel(canvas);
		set(canvas, "engine", broken);
		broken.startLevel("/cut", 0);
		((Thread) get(broken, "gameThread")).join(3000);
		cut.delete();
		assertNull("the level's data is released", PathNode.nodes);
		assertNull(get(broken, "player"));
		set(canvas, "engine", null);
		// A good level must still start after the failure.
		startLevel0();
	}

	@Test
	public void winningLevelsCarriesScoreAndStrengthToTheHighScoreEntry() throws Exception {
		start(128);
		startLevel0();
		// More than a second passes, so the elapsed time shown below has a nonzero seconds digit.
		sleep(1100);
		// Column 38 on row 11 ends level 0 with a win.
		putPlayer(38, 11);
		waitFor("the result menu", () -> state() == 2 && level() == null && menu().leftSoftKey == canvas.backItem);
		int score = canvas.score;
		assertTrue("the time bonus", score > 0 && score < 10000);
		assertEquals(t[11] + " 0", entries(menu()).get(0));
		assertEquals(t[12], entries(menu()).get(1));
		assertEquals(t[36] + ": " + score, entries(menu()).get(2));
		assertEquals(t[37] + ": 0", entries(menu()).get(3));
		// The time reads as minutes, a two-digit seconds field and one more digit.
		assertTrue(entries(menu()).get(4).matches(t[16] + ": 0:0[1-9]:\\d"));
		press(LEFT_SOFT);
		waitPlaying();
		// Continuing starts level 1, carrying the score and resetting strength to 5.
		assertEquals(1, get(level(), "levelNumber"));
		assertEquals(score, get(level(), "score"));
		assertEquals(5, player().strength);
		// This spot ends level 1, the last one, which goes straight to the high-score entry.
		putPlayer(42, 13);
		waitFor("the high-score entry", () -> state() == 5 && level() == null);
		assertEquals(canvas.score + " - " + t[25], entries(menu()).get(0));
		press(LEFT_SOFT);
		waitFor("the result menu", () -> entries(menu()).get(1).equals(t[12]));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
	}

	@Test
	public void losingEndsTheLevelEntersTheScoreAndRestarts() throws Exception {
		start(128);
		startLevel0();
		putPlayer(10, 11);
		waitFor("points", () -> (Integer) get(level(), "score") == 200);
		// With strength 1, the hazard at column 19 ends the level as a loss.
		player().strength = 1;
		putPlayer(19, 11);
		waitFor("the high-score entry", () -> state() == 5 && level() == null);
		assertEquals("200 - " + t[25], entries(menu()).get(0));
		press(LEFT_SOFT);
		waitFor("the result menu", () -> entries(menu()).get(1).equals(t[13]));
		// After a loss the left soft key is the cancel item, and pressing it replays level 0 from
		// x 20 at full strength.
		assertSame(canvas.cancelItem, menu().leftSoftKey);
		press(LEFT_SOFT);
		waitPlaying();
		assertEquals(0, get(level(), "levelNumber"));
		assertEquals(5, player().strength);
		assertEquals(20, player().x);
	}

	@Test
	public void pauseMenuResumesRestartsShowsOptionsAndHelpAndQuits() throws Exception {
		start(128);
		startLevel0();
		press(LEFT_SOFT);
		waitFor("the pause menu", () -> menu() == canvas.pauseMenu && state() == 2);
		assertTrue((Boolean) get(level(), "paused"));
		assertEquals(Arrays.asList(t[5], t[3], t[7], t[14]), entries(menu()));
		choose(t[3]);
		waitFor("the options", () -> entries(menu()).contains(t[26]));
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> menu() == canvas.pauseMenu);
		choose(t[7]);
		waitFor("the help", () -> entries(menu()).size() > 4);
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> menu() == canvas.pauseMenu);
		press(RIGHT_SOFT);
		waitPlaying();
		press(LEFT_SOFT);
		waitFor("the pause menu", () -> menu() == canvas.pauseMenu);
		// Restarting must build a new GameLevel, not reuse the paused one.
		GameLevel first = level();
		choose(t[5]);
		waitPlaying();
		assertNotSame(first, level());
		press(LEFT_SOFT);
		waitFor("the pause menu", () -> menu() == canvas.pauseMenu);
		choose(t[14]);
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
		assertNull(level());
	}

	@Test
	public void savesProgressIntoASlotAfterAWonLevel() throws Exception {
		start(128);
		startLevel0();
		putPlayer(38, 11);
		// After a win the right soft key offers saving.
		waitFor("the result menu", () -> level() == null && menu().rightSoftKey != null);
		press(RIGHT_SOFT);
		waitFor("the slots", () -> state() == 7);
		assertEquals("0: " + t[41], entries(menu()).get(0));
		// DOWN moves to slot 1. Each slot takes four shorts, so slot 1's score, level and strength
		// are elements 4 to 6.
		press(DOWN);
		press(FIRE);
		waitFor("the result menu", () -> entries(menu()).get(1).equals(t[12]));
		assertSame(canvas.closeItem, menu().rightSoftKey);
		short[] slots = slots(0);
		assertEquals(Arrays.asList((short) canvas.score, (short) 1, (short) 5), Arrays.asList(slots[4], slots[5], slots[6]));
	}

	@Test
	public void continuesFromASavedSlot() throws Exception {
		start(128);
		short[] slots = slots(0);
		// Slot 2 is elements 8 to 10: score 1234, level 1, strength 4. It lists as "l1 1234".
		slots[8] = 1234;
		slots[9] = 1;
		slots[10] = 4;
		choose(t[39]);
		waitFor("the slots", () -> state() == 6);
		assertEquals(Arrays.asList("0: " + t[41], "1: " + t[41], "2: l1 1234", "3: " + t[41], "4: " + t[41]), entries(menu()));
		press(FIRE);
		waitPlaying();
		assertEquals(1, get(level(), "levelNumber"));
		assertEquals(1234, get(level(), "score"));
		assertEquals(4, player().strength);
	}

	@Test
	public void highScoresTable() throws Exception {
		start(128);
		// 300 is entered before 500, and the table must still list 500 first.
		canvas.insertScore(300);
		canvas.insertScore(500);
		choose(t[9]);
		waitFor("the table", () -> state() == 5);
		assertEquals(Arrays.asList("500 - " + t[25], "300 - " + t[25], "---", "---", "---"), entries(menu()));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
	}

	@Test
	public void optionsSetTheirFlagsAndTakeEffect() throws Exception {
		start(128);
		choose(t[3]);
		waitFor("the options", () -> entries(menu()).contains(t[26]));
		assertEquals(Arrays.asList(t[26], t[30], t[27], t[30], t[28], t[31], t[29], t[30]), entries(menu()));
		press(FIRE);
		// The first FIRE toggles sound effects, flag 1.
		waitFor("sound effects off", () -> !midlet.isFlagSet(1));
		Sound title = (Sound) get(midlet, "currentSound");
		// Handle 4 is a sound effect and is skipped. Handle 1 is music and still plays.
		midlet.playSound(4);
		assertSame("no sound effect plays", title, get(midlet, "currentSound"));
		midlet.playSound(1);
		assertEquals("music still plays", Sound.SOUND_PLAYING, ((Sound) get(midlet, "currentSound")).getState());
		assertNotSame(title, get(midlet, "currentSound"));
		press(DOWN);
		press(FIRE);
		waitFor("music off", () -> !midlet.isFlagSet(2));
		press(DOWN);
		// DeviceControl here exposes plain fields, reset so that a call can be detected.
		DeviceControl.vibra = 0;
		midlet.vibrate(100);
		assertEquals("no vibration while off", 0, DeviceControl.vibra);
		press(FIRE);
		waitFor("vibration on", () -> midlet.isFlagSet(4));
		midlet.vibrate(100);
		assertEquals(100, DeviceControl.vibra);
		press(DOWN);
		press(FIRE);
		waitFor("lights off", () -> !midlet.isFlagSet(8));
		// -1 marks the lights as untouched.
		DeviceControl.lights = -1;
		midlet.backlightOn();
		assertEquals("lights stay as they are while off", -1, DeviceControl.lights);
		// LEFT turns the lights selector back on, and the lights are set to 100 right away.
		press(LEFT);
		waitFor("lights on", () -> midlet.isFlagSet(8));
		assertEquals("lights come on at once", 100, DeviceControl.lights);
	}

	@Test
	public void playersSelectAddRenameDeleteAndRefusals() throws Exception {
		start(128);
		choose(t[19]);
		waitFor("the players", () -> state() == 3);
		assertEquals(Arrays.asList(t[23], t[25], t[20]), entries(menu()));
		choose(t[20]);
		waitFor("the name entry", () -> state() == 4);
		// Multi-tap: 22 gives B and 666 gives O. The pause lets the pending letter commit before
		// the next 22 adds the final B.
		type("22666");
		sleep(1300);
		type("22");
		waitFor("BOB typed", () -> entries(menu()).get(1).equals("BOB"));
		press(LEFT_SOFT);
		waitFor("the players", () -> state() == 3 && entries(menu()).contains("BOB"));
		choose(t[20]);
		type("22666");
		sleep(1300);
		type("22");
		waitFor("BOB typed", () -> entries(menu()).get(1).equals("BOB"));
		press(LEFT_SOFT);
		sleep(300);
		// A name taken by another player keeps the name entry open, in state 4.
		assertEquals("a name another player has is refused", 4, state());
		sleep(1100);
		// Three deletions empty the name. An empty new name then returns to the players without
		// adding one.
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		waitFor("the players", () -> state() == 3);
		assertEquals(Arrays.asList(t[23], t[25], "BOB", t[20]), entries(menu()));
		choose("BOB");
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
		// BOB's record is index 1. In the menu it is entry 2, since entry 0 is a heading.
		assertEquals(1, get(canvas, "selected"));
		choose(t[19]);
		waitFor("BOB selected", () -> state() == 3 && menu().selectedIndex == 2);
		press(RIGHT_SOFT);
		waitFor("the name entry", () -> state() == 4);
		type("2");
		press(LEFT_SOFT);
		waitFor("the rename", () -> state() == 3 && entries(menu()).contains("BOBA"));
		press(RIGHT_SOFT);
		waitFor("the name entry", () -> state() == 4);
		// Four deletions empty BOBA, and the left soft key then deletes that player.
		for (int i = 0; i < 4; i++) {
			press(RIGHT_SOFT);
		}
		press(LEFT_SOFT);
		waitFor("the delete", () -> state() == 3 && entries(menu()).equals(Arrays.asList(t[23], t[25], t[20])));
		press(RIGHT_SOFT);
		waitFor("the name entry", () -> state() == 4);
		// The remaining player is emptied the same way, but the last player is not deleted.
		for (int i = 0; i < 6; i++) {
			press(RIGHT_SOFT);
		}
		press(LEFT_SOFT);
		waitFor("the players", () -> state() == 3);
		assertEquals("the last player stays", Arrays.asList(t[23], t[25], t[20]), entries(menu()));
	}

	void type(String keys) {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	@Test
	public void helpAndAbout() throws Exception {
		start(128);
		choose(t[7]);
		waitFor("the help", () -> menu() != canvas.mainMenu);
		// text drops spaces, so the wrapped help reads as one string.
		assertTrue(text(menu()).contains("Reachthesea-greenflag"));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
		choose(t[8]);
		waitFor("the about", () -> menu() != canvas.mainMenu);
		assertTrue(text(menu()).contains("Version1.0"));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
	}

	@Test
	public void exitSavesAndTheNextStartReadsBack() throws Exception {
		start(128);
		canvas.insertScore(700);
		slots(0)[0] = 900;
		choose(t[19]);
		choose(t[20]);
		type("2");
		press(LEFT_SOFT);
		waitFor("the players", () -> state() == 3 && entries(menu()).contains("A"));
		choose("A");
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
		choose(t[3]);
		press(FIRE);
		waitFor("sound effects off", () -> !midlet.isFlagSet(1));
		press(RIGHT_SOFT);
		// Exiting saves. launch then restarts in the same emulator with the same memory record
		// store.
		choose(t[1]);
		sleep(300);
		launch();
		waitFor("the main menu", () -> menu() == canvas.mainMenu && state() == 2);
		// Sound effects stay off and music stays on after the restart.
		assertFalse(midlet.isFlagSet(1));
		assertTrue(midlet.isFlagSet(2));
		assertEquals(1, get(canvas, "selected"));
		choose(t[9]);
		waitFor("the table", () -> state() == 5);
		assertEquals("700 - " + t[25], entries(menu()).get(0));
		press(RIGHT_SOFT);
		choose(t[19]);
		waitFor("the players", () -> state() == 3);
		assertEquals(Arrays.asList(t[23], t[25], "A", t[20]), entries(menu()));
		assertEquals(900, slots(0)[0]);
	}

	@Test
	public void aScreenNot128HighShowsTheMessageInsteadOfALevel() throws Exception {
		// A 120-pixel-high screen refuses to start a level and shows text 42 instead.
		start(120);
		choose(t[4]);
		waitFor("the message", () -> menu() != canvas.mainMenu);
		assertEquals(t[42].replace(" ", ""), text(menu()));
		assertNull(level());
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menu() == canvas.mainMenu);
	}
}
