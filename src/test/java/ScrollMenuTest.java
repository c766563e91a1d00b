/*
 * Tests ScrollMenu on menus built off-screen at 122x116, plus a few actions that go through the
 * running canvas. The tests cover selection moving past information rows and scrolling, selectors
 * wrapping, multi-tap text entry with capacity, cursor moves and deletion, soft-key actions and
 * target menus, and text wrapping. The MIDlet is started once for the class, and some tests change
 * the canvas's current menu, so no test depends on which menu is current at the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollMenuTest extends Phone {

	@BeforeClass
	public static void setUp() throws Exception {
		start(128);
	}

	@AfterClass
	public static void tearDown() {
		stopMidlet();
	}

	/** A menu of buttons; an entry starting with "i:" is information. */
	static ScrollMenu menu(Object... entries) {
		ScrollMenu m = new ScrollMenu(122, 116);
		for (Object e : entries) {
			boolean info = e instanceof String && ((String) e).startsWith("i:");
			m.addEntry(info ? 1 : e instanceof StringBuffer ? 3 : 0, info ? ((String) e).substring(2) : e);
		}
		m.layoutItems();
		return m;
	}

	@Test
	public void selectionSkipsInformationAndScrolls() {
		// The leading heading is information, so the first selection falls on "0".
		ScrollMenu m = menu("i:head", "0", "1", "i:middle", "2", "3", "4", "5", "6", "7", "8", "9");
		assertEquals("the first button", "0", label(m.selectedItem));
		assertFalse(m.hasItemsAbove());
		assertTrue(m.hasItemsBelow());
		m.handleKey(DOWN);
		m.handleKey(DOWN);
		assertEquals("past the information", "2", label(m.selectedItem));
		for (int i = 0; i < 12; i++) {
			m.handleKey(DOWN);
		}
		assertEquals("stops at the last", "9", label(m.selectedItem));
		assertTrue(m.hasItemsAbove());
		assertFalse(m.hasItemsBelow());
		for (int i = 0; i < 12; i++) {
			m.handleKey(UP);
		}
		assertEquals("0", label(m.selectedItem));
		// Scrolling back to the first button brings the heading above it into view.
		assertFalse("the heading above the first button shows again", m.hasItemsAbove());
	}

	@Test
	public void selectorsWrapBothWays() {
		ScrollMenu m = menu((Object) new String[] { "x", "y", "z" });
		assertEquals(t[18], get(m, "leftLabel"));
		// LEFT from the first choice wraps to the last, and RIGHT wraps back.
		m.handleKey(LEFT);
		assertEquals("z", label(m.selectedItem));
		m.handleKey(RIGHT);
		assertEquals("x", label(m.selectedItem));
		// FIRE steps a selector forward, as RIGHT does.
		m.handleKey(FIRE);
		assertEquals("y", label(m.selectedItem));
		assertEquals(t[17], get(menu("plain"), "leftLabel"));
	}

	@Test
	public void multiTapTypesLettersDigitsAndDeletes() {
		StringBuffer text = new StringBuffer(8);
		ScrollMenu m = menu(text);
		assertEquals("the right soft key deletes", t[21], get(m, "rightLabel"));
		String seen = "";
		// Five 2s cycle A, B, C, 2 and back to A. 33 gives D then E. Five 7s give P, Q, R, S, 7.
		// Two 0s give a space, then 0. 1 only gives 1. 9, 8 and 4 give W, T and G, and the final 5
		// is dropped because the buffer holds 8.
		for (char key : "22222337777700119845".toCharArray()) {
			m.handleKey(key);
			seen += "|" + text;
		}
		assertEquals("|A|B|C|2|A|AD|AE|AEP|AEQ|AER|AES|AE7|AE7 |AE70|AE701|AE701|AE701W|AE701WT|AE701WTG|AE701WTG", seen);
		assertEquals("the buffer's capacity bounds the text", "AE701WTG", text.toString());
		m.handleKey(RIGHT_SOFT);
		assertEquals("AE701WG", text.toString());
		// LEFT moves the cursor back one, so the deletion removes the 1 before it.
		m.handleKey(LEFT);
		m.handleKey(RIGHT_SOFT);
		assertEquals("AE70WG", text.toString());
		// Two RIGHTs take the cursor back to the end, past W and G.
		m.handleKey(RIGHT);
		m.handleKey(RIGHT);
		m.handleKey(RIGHT_SOFT);
		assertEquals("AE70W", text.toString());

		StringBuffer past = new StringBuffer(8);
		ScrollMenu n = menu(past);
		// RIGHT moves past the pending A, so the next 2 starts a new letter instead of cycling to
		// B.
		for (int key : new int[] { '2', RIGHT, '2', '3' }) {
			n.handleKey(key);
		}
		assertEquals("a tap after moving past the pending letter adds one", "AAD", past.toString());

		StringBuffer named = new StringBuffer(8);
		ScrollMenu labelled = new ScrollMenu(122, 116);
		// Kind 4 pairs a label with a buffer. It is shown on the canvas so that a repaint after
		// the pause can commit the pending letter.
		labelled.addEntry(4, new Object[] { "Name: ", named });
		labelled.layoutItems();
		canvas.showMenu(labelled);
		press('2');
		sleep(1100);
		canvas.repaint();
		canvas.serviceRepaints();
		press('3');
		assertEquals("a pause commits the letter in a labelled text box", "AD", named.toString());
	}

	@Test
	public void softKeysBackAndMenuSwitches() {
		ScrollMenu other = menu("other");
		ScrollMenu m = menu("i:information only");
		m.rightSoftKey = ScrollMenu.backItem;
		m.targetMenu = other;
		// Labels are only refreshed by this call after the soft keys change.
		m.updateSoftKeyLabels();
		assertEquals(t[15], get(m, "rightLabel"));
		m.handleKey(RIGHT_SOFT);
		assertSame("back goes to the target menu", other, get(canvas, "currentMenu"));
		// Kind 5 carries a label and the menu to switch to.
		m.leftSoftKey = new MenuItem(5, new Object[] { "go", m });
		m.updateSoftKeyLabels();
		assertEquals("go", get(m, "leftLabel"));
		m.handleKey(LEFT_SOFT);
		assertSame("a switch item shows its menu", m, get(canvas, "currentMenu"));
		m.leftSoftKey = canvas.helpItem;
		// Items that are not back or switch items go to the handler, here the canvas, which opens
		// the help.
		m.handler = canvas;
		m.handleKey(LEFT_SOFT);
		waitFor("the help from the handler", () -> text(menu()).contains("Reachthesea-greenflag"));

		ScrollMenu flagged = menu("a");
		// hidesRightSoftKey on the selected item blanks the right label and makes the key do
		// nothing.
		flagged.selectedItem.hidesRightSoftKey = true;
		flagged.rightSoftKey = ScrollMenu.backItem;
		flagged.targetMenu = other;
		flagged.updateSoftKeyLabels();
		assertNull(get(flagged, "rightLabel"));
		flagged.handleKey(RIGHT_SOFT);
		assertSame("a flagged item ignores the right soft key", flagged.targetMenu, other);
		assertFalse(get(canvas, "currentMenu") == other);
	}

	@Test
	public void wrapTextBreaksAtSpacesAndInsideLongWords() {
		String text = "one two three four five six seven";
		// A 60-pixel width forces several lines. Each break comes after a space, and no characters
		// are lost.
		String[] lines = ScrollMenu.wrapText(text, 60, GMIDlet.mediumFont);
		assertTrue(lines.length > 2);
		assertEquals(text, String.join("", lines));
		for (int i = 0; i < lines.length - 1; i++) {
			assertTrue("breaks after a space: " + lines[i], lines[i].endsWith(" "));
		}
		String word = "abcdefghijklmnopqrstuvwxyz";
		// A word wider than the width is split inside the word, over more than three lines.
		assertEquals(word, String.join("", ScrollMenu.wrapText(word, 40, GMIDlet.mediumFont)));
		assertTrue(ScrollMenu.wrapText(word, 40, GMIDlet.mediumFont).length > 3);
		assertEquals(1, ScrollMenu.wrapText("short", 60, GMIDlet.mediumFont).length);
	}
}
