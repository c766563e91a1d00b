import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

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
	/**
	 * Game keys arrive as these negative codes. Digits, '*' and '#' are pressed as their
	 * characters.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Common emulator;
	static NoUiDisplayComponent screen;
	static GMIDlet midlet;
	static GameCanvas canvas;
	static String[] t;

	/** Starts the MIDlet on a 128 x height screen and waits for the main menu. */
	static void start(int height) throws Exception {
		boot(height);
		// mainMenu may still be null during loading, so a null current menu must not count as a
		// match.
		waitFor("the main menu", () -> menu() != null && menu() == canvas.mainMenu && state() == 2);
		t = GameCanvas.texts;
	}

	/** Starts the MIDlet on a 128 x height screen. */
	static void boot(int height) throws Exception {
		device(height);
		launch();
	}

	/** Makes the emulator's 128 x height device, without a MIDlet. */
	static void device(int height) throws Exception {
		Headless headless = new Headless();
		emulator = (Common) get(headless, "emulator");
		screen = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) get(headless, "context")).getDisplayComponent();
		// A memory record store lasts as long as this emulator, so launch can read back what a
		// previous run saved.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
				"--resizableDevice", "128", "" + height, "GMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}

	/** Starts the MIDlet again in the same emulator, with the same record store. */
	static void launch() {
		// Starts GMIDlet, named in the parameters above, on the existing device.
		emulator.initMIDlet(true);
		midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "gameLoop");
	}

	/**
	 * Makes the device, loads the game's frames and sprite templates as GameCanvas.run does,
	 * and points GMIDlet's drawing at a 128x128 image.
	 */
	static Image art() throws Exception {
		device(128);
		DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/l"));
		// The first short is the frame count. One readFrame call follows for each slot.
		GMIDlet.allocateFrames(in.readShort());
		for (int i = 0; i < GMIDlet.spriteData.length; i++) {
			GMIDlet.readFrame(in, i);
		}
		in = new DataInputStream(Phone.class.getResourceAsStream("/spr"));
		Sprite.allocateSprites(in.readShort());
		for (int i = 0; i < Sprite.sprites.length; i++) {
			Sprite.loadSprite(in);
		}
		// Clips sprite drawing to the 128 x 128 image.
		Sprite.clipRight = Sprite.clipBottom = 128;
		Image image = Image.createImage(128, 128);
		GMIDlet.graphics = DirectUtils.getDirectGraphics(image.getGraphics());
		return image;
	}

	static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, leaving 0xRRGGBB.
		return p[0] & 0xFFFFFF;
	}

	static DataInputStream stream(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			// Narrows each int to a byte so values above 127, such as 0xF4, can be written.
			b[i] = (byte) bytes[i];
		}
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	static void stopMidlet() {
		if (midlet != null) {
			midlet.exit();
			// The level thread clears PathNode.nodes as it ends.
			waitFor("the level's thread to end", () -> PathNode.nodes == null);
		}
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		// Gives the canvas time to handle the key before the next action.
		sleep(60);
	}

	static void hold(int key, int millis) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		sleep(millis);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	/** Moves the menu's selection to the entry with this text and presses Enter on it. */
	static void choose(String text) {
		int index = entries(menu()).indexOf(text);
		// Moves at most 12 times. If the text is missing, indexOf is -1 and the label check below
		// fails.
		for (int i = 0; i < 12 && menu().selectedIndex != index; i++) {
			press(menu().selectedIndex < index ? DOWN : UP);
		}
		if (!text.equals(label(menu().selectedItem))) {
			fail("no entry " + text + " in " + entries(menu()));
		}
		press(FIRE);
	}

	static int state() {
		return (Integer) get(canvas, "state");
	}

	static ScrollMenu menu() {
		return (ScrollMenu) get(canvas, "currentMenu");
	}

	static GameLevel level() {
		return (GameLevel) get(canvas, "engine");
	}

	static Shooter player() {
		return (Shooter) get(level(), "player");
	}

	/** The save slots of player i: score, level, strength and delay for each of five slots. */
	static short[] slots(int i) {
		return (short[]) ((Object[]) ((Vector<?>) get(canvas, "records")).elementAt(i))[1];
	}

	static String label(MenuItem item) {
		// A selector shows its currently chosen option. Any other item shows its data as text.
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
	static void startLevel0() {
		choose(GameCanvas.texts[4]);
		waitPlaying();
	}

	static void waitPlaying() {
		waitFor("the level to be played", () -> state() == 1 && level() != null && get(level(), "player") != null
				&& !(Boolean) get(level(), "paused"));
	}

	/** Puts the player on the tile at (col, row), standing on its bottom edge. */
	static void putPlayer(int col, int row) {
		Shooter p = player();
		// Tiles are 8 pixels. x is the tile's centre and y is 6 below its top, so row 11 gives 94.
		p.x = col * 8 + 4;
		p.y = row * 8 + 6;
	}

	/** The menu's entries as one text without spaces, as wrapped lines read. */
	static String text(ScrollMenu menu) {
		return String.join("", entries(menu)).replace(" ", "");
	}

	/** The colour the screen shows at (x, y), as 0xRRGGBB. */
	static int pixel(int x, int y) {
		canvas.repaint();
		canvas.serviceRepaints();
		// Lets the repaint reach the display image before it is sampled.
		sleep(100);
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Fails after 15 s, polling every 20 ms.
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
		// Walks up the superclasses so inherited private fields are found too.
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
