import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real GMIDlet in MicroEmulator headless, as org.microemu.app.Headless does, on a
 * resizable device with an empty memory record store, and presses keys on the GameCanvas
 * through the display, as the phone does.
 */
public abstract class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	Common emulator;
	NoUiDisplayComponent screen;
	GMIDlet midlet;
	GameCanvas canvas;
	String[] t;

	/** Starts the MIDlet on a 128 x height screen and waits for the main menu. */
	void start(int height) throws Exception {
		boot(height);
		waitFor("the main menu", () -> menu() != null && menu() == canvas.mainMenu && state() == 2);
		t = GameCanvas.texts;
	}

	/** Starts the MIDlet on a 128 x height screen. */
	void boot(int height) throws Exception {
		Headless headless = new Headless();
		emulator = (Common) get(headless, "emulator");
		screen = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) get(headless, "context")).getDisplayComponent();
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
				"--resizableDevice", "128", "" + height, "GMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		launch();
	}

	/** Starts the MIDlet again in the same emulator, with the same record store. */
	void launch() {
		emulator.initMIDlet(true);
		midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "gameLoop");
	}

	@After
	public void stopMidlet() throws Exception {
		if (midlet != null) {
			midlet.exit();
			waitFor("the level's thread to end", () -> PathNode.nodes == null);
		}
	}

	void press(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		sleep(60);
	}

	void hold(int key, int millis) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		sleep(millis);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	/** Moves the menu's selection to the entry with this text and presses Enter on it. */
	void choose(String text) {
		int index = entries(menu()).indexOf(text);
		for (int i = 0; i < 12 && menu().selectedIndex != index; i++) {
			press(menu().selectedIndex < index ? DOWN : UP);
		}
		if (!text.equals(label(menu().selectedItem))) {
			fail("no entry " + text + " in " + entries(menu()));
		}
		press(FIRE);
	}

	int state() {
		return (Integer) get(canvas, "state");
	}

	ScrollMenu menu() {
		return (ScrollMenu) get(canvas, "currentMenu");
	}

	GameLevel level() {
		return (GameLevel) get(canvas, "engine");
	}

	Shooter player() {
		return (Shooter) get(level(), "player");
	}

	/** The save slots of player i: score, level, strength and delay for each of five slots. */
	short[] slots(int i) {
		return (short[]) ((Object[]) ((java.util.Vector<?>) get(canvas, "records")).elementAt(i))[1];
	}

	static String label(MenuItem item) {
		return item == null ? null : item.data instanceof String[] ? ((String[]) item.data)[item.index] : String.valueOf(item.data);
	}

	static ArrayList<String> entries(ScrollMenu menu) {
		ArrayList<String> list = new ArrayList<String>();
		for (Object item : (Vector<?>) get(menu, "items")) {
			list.add(label((MenuItem) item));
		}
		return list;
	}

	/** Starts level 0 from the main menu and waits until it is played. */
	void startLevel0() {
		choose(GameCanvas.texts[4]);
		waitPlaying();
	}

	void waitPlaying() {
		waitFor("the level to be played", () -> state() == 1 && level() != null && get(level(), "player") != null
				&& !(Boolean) get(level(), "paused"));
	}

	/** Puts the player on the tile at (col, row), standing on its bottom edge. */
	void putPlayer(int col, int row) {
		Shooter p = player();
		p.x = col * 8 + 4;
		p.y = row * 8 + 6;
	}

	/** The menu's entries as one text without spaces, as wrapped lines read. */
	static String text(ScrollMenu menu) {
		return String.join("", entries(menu)).replace(" ", "");
	}

	/** The colour the screen shows at (x, y), as 0xRRGGBB. */
	int pixel(int x, int y) {
		canvas.repaint();
		canvas.serviceRepaints();
		sleep(100);
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
