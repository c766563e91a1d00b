/*
 * Draws and drives the game's full-screen interface (loading screen, menus, high scores, player
 * list, save slots and options) and hands the display to a GameLevel while a level runs. run()
 * loads strings, images, sounds and sprites while filling a progress bar, then restores saved data
 * and builds the menus; it must finish before input works, because the menus and items it creates
 * are used by handleAction. Menus report choices to handleAction, which branches on the chosen
 * item and on the integer state field, so each build*Menu method sets state to match the screen it
 * returns. Settings and top scores go to record store "s_" and per-player save slots to store "p".
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * GameCanvas renders the game's user interface: including the start screen,
 * menus, high scores, and help screens.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Stays -1 so start actions launch a level; run() sets it to a texts index whose message is
	 * shown instead of starting play.
	 */
	private int screenCode = -1;

	/**
	 * Supplies display, sound, flags, backlight control and exit.
	 */
	public GMIDlet midlet;

	/**
	 * Filled by run() from resource "/st"; menus index into it, so nothing that reads it may run
	 * before loading.
	 */
	public static String[] texts;

	/**
	 * Only stores references; all content is loaded later by run().
	 */
	public GameCanvas(GMIDlet midlet) {

		this.midlet = midlet;
		display = Display.getDisplay(midlet);

	}

	/**
	 * The translation is reset first because the branches below shift the origin with relative
	 * offsets.
	 */
	public void paint(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		GMIDlet.graphics = DirectUtils.getDirectGraphics(g);
		// State 1 means a level is running, so the engine draws the whole screen.
		if (state == 1) {
			engine.paint(g);
		} else if (currentMenu != null) {
			// State 0 is the loading screen, drawn on plain black; other menu screens get frame 0
			// as a header and start one rowHeight lower.
			if (state != 0) {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				GMIDlet.drawFrame(0, getWidth() >> 1, 2, Graphics.TOP
						| Graphics.HCENTER);
				// Leaves the y translation equal to rowHeight, the height that menus built with
				// getHeight() - rowHeight expect.
				g.translate(-g.getTranslateX(), rowHeight - g.getTranslateY());
			} else {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			// Sets a 3-pixel left margin, matching the 2 * 3 subtracted from every menu width.
			g.translate(3 - g.getTranslateX(), 0);
			currentMenu.paint(g);
		} else if (logoData != null) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			GMIDlet.drawFrameData(logoData, getWidth() >> 1, getHeight() >> 1,
					Graphics.VCENTER | Graphics.HCENTER);

			g.setFont(GMIDlet.smallFont);
		}
	}

	/**
	 * If the canvas returns while a level is running, play resumes and the backlight is switched
	 * back on.
	 */
	public void showNotify() {
		redraw = true;

		if (state == 1) {
			engine.resumeGame();
		}
		midlet.backlightOn();
	}

	/**
	 * When hidden during play, the level is paused and the pause menu is shown, so on return the
	 * player sees that menu rather than live play.
	 */
	public void hideNotify() {
		if (state == 1) {
			engine.pauseGame();
			redraw = true;
			showMenu(pauseMenu);
			state = 2;
			repaint();
		}
	}

	/**
	 * Builds a read-only text screen from a resource holding a short row count followed by that
	 * many UTF strings; a missing or short resource is ignored and the current menu stays.
	 */
	private void loadMenu(String url) {
		try {
			DataInputStream in = new DataInputStream(getClass()

			.getResourceAsStream("/" + url));
			// Menus sit under the header row, so their height leaves out rowHeight.
			ScrollMenu menu = new ScrollMenu(getWidth() - 2 * 3, getHeight()
					- rowHeight);
			menu.anchor = Graphics.TOP | Graphics.LEFT;
			menu.centerX = 1;
			int rows = in.readShort();
			for (int i = 0; i < rows; ++i) {
				menu.addEntry(2, in.readUTF());
			}
			in.close();
			// The shared back item leads back to the previous menu, which showMenu stores in
			// targetMenu.
			menu.rightSoftKey = ScrollMenu.backItem;
			menu.layoutItems();
			showMenu(menu);
		} catch (Exception e) {
		}
	}

	/**
	 * Stops a running level's thread and stores options, scores, players and slots.
	 */
	public void stop() {
		// The engine exists only while a level runs or is paused.
		if (engine != null) {
			engine.stopThread();
		}
		saveSettings();
	}

	/**
	 * Writes one record in "s_": a flags byte followed by recordSize() bytes from saveScores, 92
	 * bytes in all.
	 */
	public void saveSettings() {
		// 1 flags byte + 91 score bytes = 92.
		byte[] data = new byte[1 + recordSize()];
		int index = 0;
		data[index++] = midlet.settingsFlags;
		// Also rewrites the changed player records in store "p".
		saveScores(data, index);
		RecordStore rs = null;
		try {
			// Record 1 is created on the first save and overwritten on later ones; run() reads it
			// back the same way.
			rs = RecordStore.openRecordStore("s_", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ee) {
			}
		}
		// Turns the backlight off after every save, including a failed one.
		midlet.backlightOff();
	}

	/**
	 * Called when a level ends: it records the outcome, sets the soft keys of the given result
	 * menu, stops the engine and shows either the high-score screen or the result menu.
	 */
	public void endLevel(ScrollMenu menu, boolean win, int lastScore,
			int lastStrength) {
		redraw = true;
		if (win) {
			// A win carries score and strength into the next level; a loss leaves level, score and
			// strength unchanged, so cancelItem repeats the same level.
			++level;
			score = lastScore;
			strength = lastStrength;
			if (level < levelCount) {
				// With levels left, backItem starts the next level and saveGameItem opens the slot
				// menu to store progress.
				menu.leftSoftKey = backItem;
				menu.rightSoftKey = saveGameItem;
				menu.handler = this;
			} else {
				menu.rightSoftKey = closeItem;
			}
		} else {
			menu.leftSoftKey = cancelItem;
			menu.rightSoftKey = closeItem;
			menu.handler = this;
		}
		// State 2 sends key presses to the menu instead of the stopped engine.
		state = 2;
		engine.stopThread();
		engine = null;

		// High scores are checked only on a loss or after the last level; a new entry shows the
		// score list first, and its left soft key leads on to the result menu.
		if ((!win || (win && level >= levelCount))
				&& (currentMenu = insertScore(lastScore)) != null) {
			// Built the same way as closeItem, which carries mainMenu in the same position.
			currentMenu.leftSoftKey = new MenuItem(5,
					new Object[] { texts[0], menu });
			showMenu(currentMenu);
		} else {
			showMenu(menu);
		}
		midlet.playSound(win ? 1 : 2);
	}

	/**
	 * Runs once as the loading thread; progress is written into byte 0 of loadingItem's data and
	 * shown by repaint.
	 */
	public void run() {
		long sleepTime = 0;
		try {
			DataInputStream in = new DataInputStream(getClass()

			.getResourceAsStream("/st"));
			// Both string tables are read back to back from the same stream, so their order in
			// "/st" is fixed.
			texts = GMIDlet.readStrings(in);
			labels = GMIDlet.readStrings(in);
			in.close();

			try {
				DataInputStream logoIn = new DataInputStream(getClass()

				.getResourceAsStream("/br"));
				// The logo is optional: any failure while loading or showing it skips straight to
				// the level data.
				logoData = GMIDlet.readFrame(logoIn, -1);
				logoIn.close();
				if (display.getCurrent() != this) {
					display.setCurrent(this);
				} else {
					repaint();
				}
				try {
					Thread.sleep(2000);
				} // sleep for 2 secs or so
				catch (InterruptedException ex) {
				}
				// Clearing logoData keeps paint from drawing the logo again once menus exist.
				logoData = null;
			} catch (Exception e) {
			}
			// Sets a 3-second minimum for the rest of loading; the time left is slept at the end
			// of run().
			sleepTime = System.currentTimeMillis() + 3000;

			DataInputStream levelIn = new DataInputStream(getClass()

			.getResourceAsStream("/l"));

			// "/l" starts with the frame count, then the frames, then the level count and sounds,
			// so the reads must stay in this order.
			short frames = levelIn.readShort();
			GMIDlet.allocateFrames(frames);
			int i = 0;
			GMIDlet.readFrame(levelIn, i++);
			GMIDlet.readFrame(levelIn, i++);
			// Frame 0 is the header image; rowHeight is its height plus 2, and every menu built
			// later depends on it.
			rowHeight = GMIDlet.getFrameHeight(0) + 2;
			ScrollMenu defaultMenu = new ScrollMenu(getWidth() - 2 * 3,
					getHeight());
			defaultMenu.offsetY = 0;
			// The loading screen shows frames 0 and 1 and a progress item whose first byte is the
			// percentage.
			MenuItem logoItem = new MenuItem(6, new byte[] {
					0, 17 });
			// Splits the height left over by both frames and 8 pixels into thirds; the progress
			// item reuses the same gap.
			logoItem.yOffset = (getHeight() - GMIDlet.getFrameHeight(0)
					- GMIDlet.getFrameHeight(1) - 8) / 3;
			defaultMenu.addItem(logoItem);
			MenuItem frameItem = new MenuItem(6, new byte[] {
					1, 17 });
			frameItem.yOffset = 0;
			defaultMenu.addItem(frameItem);
			loadingItem = new MenuItem(7,
					new byte[] { 0, 80, 8 });
			loadingItem.yOffset = logoItem.yOffset;
			defaultMenu.addItem(loadingItem);
			defaultMenu.layoutItems();
			if (display.getCurrent() != this) {
				display.setCurrent(this);
			}
			showMenu(defaultMenu);

			// Spreads progressTotal over the frames still to load: with 37 frames and 2 already
			// read, each frame adds 70 / 35 = 2.
			int delta = progressTotal / (frames - i);
			while (i < GMIDlet.spriteData.length) {
				GMIDlet.readFrame(levelIn, i++);
				((byte[]) loadingItem.data)[0] += delta;
				repaint();
				try {
					Thread.sleep(200);
				} // sleep for 200 millisecs or so
				catch (InterruptedException ex) {
				}
			}
			GameLevel.initScreen(getWidth(), getHeight(),

			isDoubleBuffered());
			// Overrides the default levelCount of 9.
			levelCount = levelIn.readByte();
			midlet.readSounds(levelIn);
			levelIn.close();
			// ScrollMenu reaches the display and this canvas through these statics, so they must
			// be set before any menu handles keys.
			ScrollMenu.display = display;
			ScrollMenu.navigator = this;
			DataInputStream sprIn = new DataInputStream(getClass()

			.getResourceAsStream("/spr"));
			// Sprites add up to 20 more points of progress: with 5 sprites each adds 20 / 5 = 4,
			// so progress reaches about 90.
			short spr = sprIn.readShort();
			Sprite.allocateSprites(spr);
			delta = 20 / spr;
			for (int k = 0; k < spr; k++) {
				Sprite.loadSprite(sprIn);
				((byte[]) loadingItem.data)[0] += delta;
				repaint();
			}
			sprIn.close();

		} catch (IOException iotx) {
		}
		((byte[]) loadingItem.data)[0] = 90;

		// Reading record 1 of "s_" restores flags, then loadScores reads the rest from index 1.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("s_", false);
			byte[] data = rs.getRecord(1);
			if (data != null) {
				int index = 0;
				midlet.settingsFlags = data[index++];
				loadScores(data, index);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			// With no readable settings, loadScores starts with empty top scores but still loads
			// the player records.
			loadScores(null, 0);
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ee) {
			}
		}

		((byte[]) loadingItem.data)[0] = 94;
		repaint();

		// Menus draw over the full canvas; showMenu(null) narrows the clip to the level screen.
		Sprite.clipRight = getWidth();
		Sprite.clipBottom = getHeight();
		// Sprite 3 is the menu pointer, animated with a repeat count of -1.
		ScrollMenu.pointer = Sprite.sprites[3];
		ScrollMenu.pointer.reset();
		ScrollMenu.pointer.setActive(true);
		ScrollMenu.pointer.start();
		ScrollMenu.pointer.repeatCount = -1;
		// initialize menus
		mainMenu = new ScrollMenu(getWidth() - 2 * 3,
				getHeight() - rowHeight);
		// Items are compared by identity in handleAction, so each one is created once here and
		// reused by every menu that holds it.
		startItem = new MenuItem(0,
				GameCanvas.texts[4]);
		continueItem = new MenuItem(0,
				GameCanvas.texts[39]);
		saveGameItem = new MenuItem(0,
				GameCanvas.texts[40]);
		recordsItem = new MenuItem(0,
				GameCanvas.texts[9]);
		optionsItem = new MenuItem(0,
				GameCanvas.texts[3]);
		playersItem = new MenuItem(0,
				GameCanvas.texts[19]);
		helpItem = new MenuItem(0,
				GameCanvas.texts[7]);
		aboutItem = new MenuItem(0,
				GameCanvas.texts[8]);
		exitItem = new MenuItem(0,
				GameCanvas.texts[1]);
		mainMenu.addItem(startItem);
		mainMenu.addItem(continueItem);
		mainMenu.addItem(recordsItem);
		mainMenu.addItem(optionsItem);
		mainMenu.addItem(playersItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(aboutItem);
		mainMenu.addItem(exitItem);
		mainMenu.layoutItems();
		mainMenu.handler = this;
		mainMenu.animating = true;

		resumeItem = new MenuItem(0,
				GameCanvas.texts[33]);
		backItem = new MenuItem(0,
				GameCanvas.texts[6]);
		// closeItem is type 5 and carries mainMenu, so menus that use it as a soft key return to
		// the main menu.
		closeItem = new MenuItem(5, new Object[] {
				GameCanvas.texts[2], mainMenu });
		cancelItem = new MenuItem(0,
				GameCanvas.texts[5]);
		quitItem = new MenuItem(0,
				GameCanvas.texts[14]);
		// The pause menu shares optionsItem and helpItem with the main menu, so handleAction
		// treats them the same from either place.
		pauseMenu = new ScrollMenu(getWidth() - 2 * 3, getHeight()
				- rowHeight);
		pauseMenu.addItem(cancelItem);
		pauseMenu.addItem(optionsItem);
		pauseMenu.addItem(helpItem);
		pauseMenu.addItem(quitItem);
		pauseMenu.rightSoftKey = resumeItem;
		pauseMenu.layoutItems();
		pauseMenu.handler = this;
		pauseMenu.animating = true;
		midlet.playSound(0);

		((byte[]) loadingItem.data)[0] = 97;
		repaint();

		// All four options share the same two labels; index 0 stands for a set flag.
		String[] propItems = new String[] { GameCanvas.texts[30],
				GameCanvas.texts[31] };
		soundOption = new MenuItem(0, propItems);
		musicOption = new MenuItem(0, propItems);
		vibrateOption = new MenuItem(0, propItems);
		lightOption = new MenuItem(0, propItems);

		// screens not 128 pixels high show texts[42] instead of starting a game
		if (getHeight() != 128)
			screenCode = 42;

		((byte[]) loadingItem.data)[0] = 100;
		repaint();

		// Waits out whatever is left of the 3 seconds set before the level data was read.
		long time = sleepTime - System.currentTimeMillis();
		if (time > 0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException ic) {
			}
		}
		// Frame 1 is drawn only by the loading screen, which the next call replaces.
		GMIDlet.spriteData[1] = null;
		showMenu(mainMenu);
		repaint();
		// State 2 hands key input to the menus.
		state = 2;
	}

	public void keyPressed(int keyCode) {
		if (state == 1) {
			// Key code -6 pauses the level and opens the pause menu; every other key goes to the
			// engine.
			if (keyCode == -6) {
				engine.pauseGame();
				pauseMenu.layoutItems();
				showMenu(pauseMenu);
				redraw = true;
				state = 2;
				repaint();
			} else {
				engine.handleKeyPress(keyCode);
			}
		} else if (currentMenu != null) {
			currentMenu.handleKey(keyCode);
		}
	}

	/**
	 * Only a running level gets key releases; menus react to presses alone.
	 */
	public void keyReleased(int keyCode) {
		if (state == 1) {
			engine.handleKeyRelease(keyCode);
		}
	}

	/**
	 * Central menu callback: fixed items are matched by identity first, then choices from the
	 * player, name-entry and slot menus are handled by the state their builder set.
	 */
	public void handleAction(MenuItem item, ScrollMenu menu) {
		if (item == null)
			return;
		// startItem begins at level 0 with fresh score and strength; backItem and cancelItem start
		// the current level with the stored values.
		if (item == startItem || item == backItem || item == cancelItem) {
			if (item == startItem) {
				level = 0;
				strength = -1;
				score = 0;
			}
			// When screenCode is set, a message screen with closeItem is shown and no level is
			// started.
			if (screenCode >= 0) {
				currentMenu = new ScrollMenu(getWidth() - 2 * 3,
						getHeight() - rowHeight);
				currentMenu.anchor = Graphics.TOP | Graphics.LEFT;
				currentMenu.centerX = 1;
				currentMenu.addEntry(2, GameCanvas.texts[screenCode]);
				currentMenu.rightSoftKey = closeItem;
				currentMenu.layoutItems();
				showMenu(currentMenu);
				return;
			}
			// Any earlier engine is stopped before a new one takes over.
			if (engine != null) {
				engine.stopThread();
				engine = null;
			}
			// The start menu with its progress bar is shown before startLevel is called, so the
			// bar can show loading progress.
			engine = new GameLevel(this);
			showMenu(buildStartMenu(loadingItem));
			engine.startLevel("/", level);
			return;
		} else if (item == continueItem) {
			showMenu(buildSlotMenu(true));
		} else if (item == resumeItem) {
			// A null menu sets state 1, so paint and keys go to the engine again.
			showMenu(null);
			engine.resumeGame();

		} else if (item == saveGameItem) {
			showMenu(buildSlotMenu(false));
		} else if (item == aboutItem) {
			loadMenu("ab");
		} else if (item == helpItem) {
			loadMenu("he");
		} else if (item == recordsItem) {
			showMenu(buildScoreMenu());
		} else if (item == exitItem) {
			midlet.exit();
		} else if (item == quitItem) {
			// Leaving from the pause menu discards the level without touching high scores.
			engine.stopThread();
			engine = null;
			showMenu(mainMenu);
		} else if (item == optionsItem) {

			ScrollMenu optionsMenu = new ScrollMenu(getWidth() - 2 * 3,
					getHeight() - rowHeight);
			optionsMenu.addEntry(1, GameCanvas.texts[26]);
			// Each option's index is set from the current flag each time the menu opens: 0 when
			// set, 1 when clear.
			soundOption.setIndex(midlet.isFlagSet(1) ? 0 : 1);
			optionsMenu.addItem(soundOption);
			optionsMenu.addEntry(1, GameCanvas.texts[27]);
			musicOption.setIndex(midlet.isFlagSet(2) ? 0 : 1);
			optionsMenu.addItem(musicOption);
			optionsMenu.addEntry(1, GameCanvas.texts[28]);

			vibrateOption.setIndex(midlet.isFlagSet(4) ? 0 : 1);
			optionsMenu.addItem(vibrateOption);
			optionsMenu.addEntry(1, GameCanvas.texts[29]);

			lightOption.setIndex(midlet.isFlagSet(8) ? 0 : 1);
			optionsMenu.addItem(lightOption);
			optionsMenu.rightSoftKey = ScrollMenu.backItem;
			optionsMenu.handler = this;
			optionsMenu.animating = true;
			optionsMenu.layoutItems();

			showMenu(optionsMenu);
		} else if (item == playersItem) {
			showMenu(buildRecordsMenu());
		} else if (item == soundOption) {
			// Flags change as soon as an option is chosen; they reach storage on the next
			// saveSettings.
			midlet.setFlag(1, soundOption.getIndex() == 0);
		} else if (item == musicOption) {
			midlet.setFlag(2, musicOption.getIndex() == 0);
		} else if (item == vibrateOption) {
			midlet.setFlag(4, vibrateOption.getIndex() == 0);
		} else if (item == lightOption) {
			midlet.setFlag(8, lightOption.getIndex() == 0);
		} else if (state == 3) {
			// In the player list, row 0 is the heading, so a selected player is at records index
			// selectedIndex - 1.
			if (item == backToListItem || item == addItem) {
				// Example: selecting the third row (index 2) gives records index 1.
				selected = menu.selectedIndex - 1;
				if (item == addItem) {
					selected = records.size();
				} else {
					// Editing fills the name buffer with the current name; adding leaves it empty
					// and sets selected to records.size().
					nameInput.insert(0, menu.selectedItem.data);
				}
				// The name screen pairs a heading with an entry bound to nameInput, which the user
				// edits.
				final ScrollMenu nameMenu = new ScrollMenu(getWidth() - 2 * 3,
						getHeight() - rowHeight);
				nameMenu.addEntry(1,
						GameCanvas.texts[22]);
				nameMenu.addEntry(3, nameInput);
				nameMenu.leftSoftKey = confirmItem;
				nameMenu.rightSoftKey = ScrollMenu.backItem;
				nameMenu.handler = this;
				nameMenu.layoutItems();
				showMenu(nameMenu);
				// State 4 routes the confirm key to the branch below.
				state = 4;
			} else if (item != null) {
				// Choosing a name makes that player the current one and returns to the main menu.
				for (int i = 0; i < records.size(); ++i) {
					if (item.data.equals(((Object[]) records.elementAt(i))[0])) {
						selected = i;
						break;
					}
				}
				showMenu(mainMenu);
			}
		} else if (state == 4) {
			if (item == confirmItem) {
				// An empty name means delete; a name used by another player is refused and the
				// screen stays open.
				String name = nameInput.toString().trim();
				boolean ok = true;
				// The current player's own name is skipped, so renaming to the same name is
				// allowed.
				if (name.length() > 0) {
					for (int i = 0; i < records.size(); ++i) {
						if (i != selected
								&& name.equals(((Object[]) records.elementAt(i))[0])) {
							ok = false;
							break;
						}
					}
				}
				if (ok) {
					nameInput.delete(0, nameInput.length());
					// A new name at index records.size() appends a player with empty slots and
					// stored id 0.
					if (selected == records.size() && name.length() > 0) {
						records.addElement(new Object[] { name,
								new short[MAX_RECORD_ENTRY] });
						selected = records.size() - 1;
					} else if (name.length() > 0) {
						((Object[]) records.elementAt(selected))[0] = name;
						// A rename negates a positive stored id to mark the record as changed for
						// the next save.
						int rec = ((short[]) ((Object[]) records
								.elementAt(selected))[1])[20];
						if (rec > 0) {
							((short[]) ((Object[]) records.elementAt(selected))[1])[20] = (short) -rec;
						}
					} else {
						// The last remaining player is never deleted.
						if (records.size() > 1 && selected < records.size()) {
							if (deletedRecords == null) {
								deletedRecords = new Vector(2, 2);
							}
							// The removed slot array keeps its stored id so saveScores can delete
							// that record from store "p".
							deletedRecords
									.addElement(((Object[]) records
											.elementAt(selected))[1]);
							records.removeElementAt(selected);
							if (selected > 0)
								--selected;
						}
					}
					showMenu(buildRecordsMenu());
				}
			}
		} else if (state == 6) {
			if (item != null) {
				// Loading a slot copies its values into the game fields and starts play as
				// backItem does.
				short[] recData = ((short[]) ((Object[]) records
						.elementAt(selected))[1]);
				// Each slot holds score, level, strength and delay at offsets 0 to 3. After loading,
				// play starts through the backItem path at the stored level.
				score = recData[SLOT_SIZE * menu.selectedIndex];
				level = recData[SLOT_SIZE * menu.selectedIndex + 1];
				strength = recData[SLOT_SIZE * menu.selectedIndex + 2];
				delay = recData[SLOT_SIZE * menu.selectedIndex + 3];
				handleAction(backItem, menu);
			}
		} else if (state == 7) {
			if (item != null) {
				short[] recData = ((short[]) ((Object[]) records
						.elementAt(selected))[1]);
				// Values are cast to short here, and saveScores later writes only the low byte of
				// level, strength and delay.
				recData[SLOT_SIZE * menu.selectedIndex] = (short) score;
				recData[SLOT_SIZE * menu.selectedIndex + 1] = (short) level;
				recData[SLOT_SIZE * menu.selectedIndex + 2] = (short) strength;
				recData[SLOT_SIZE * menu.selectedIndex + 3] = (short) delay;
				// Marks the player record as changed so the next save writes it.
				int rec = ((short[]) ((Object[]) records.elementAt(selected))[1])[20];
				if (rec > 0) {
					((short[]) ((Object[]) records.elementAt(selected))[1])[20] = (short) -rec;
				}
				// Returns to the menu that opened the slot list, now closed with closeItem.
				menu.targetMenu.rightSoftKey = closeItem;
				showMenu(menu.targetMenu);
			}
		}
	}

	/**
	 * Builds the screen shown while a level loads, laying a label and a progress item out
	 * vertically.
	 */
	private ScrollMenu buildStartMenu(MenuItem loadingItem) {

		ScrollMenu newMenu = new ScrollMenu(getWidth() - 2 * 3,
				getHeight() - rowHeight);
		MenuItem labelItem = new MenuItem(1,
				GameCanvas.texts[10]);
		newMenu.addItem(labelItem);
		// The shared loadingItem from run() is normally passed in; a new one is created only for
		// null.
		if (loadingItem == null) {
			loadingItem = new MenuItem(7, new byte[] { 0,
					80, 8, 10 });
			newMenu.animating = true;
		}
		// Splits the height left over by both items into thirds to place them.
		labelItem.yOffset = (newMenu.height - newMenu.offsetY - labelItem.yOffset
				- labelItem.getHeight() - loadingItem.yOffset - loadingItem
				.getHeight()) / 3;
		// Both items get the same gap, so label and bar sit evenly spaced.
		loadingItem.yOffset = labelItem.yOffset;
		newMenu.addItem(loadingItem);
		((byte[]) loadingItem.data)[0] = 0;
		// Progress restarts at 0 because the loading item is shared with run().
		newMenu.handler = this;
		newMenu.layoutItems();
		return newMenu;
	}

	/**
	 * Maps a key code to a menu action, or -1 for keys without one.
	 */
	public int keyToAction(int keyCode) {
		// Arrow codes and the keypad digits around 5 share actions: -3 and '4' give 0, -4 and '6'
		// give 1, -1 and '2' give 2, -2 and '8' give 3.
		switch (keyCode) {
		case -3:
		case KEY_NUM4:
			return 0;
		case -4:
		case KEY_NUM6:
			return 1;
		case -1:
		case KEY_NUM2:
			return 2;
		case -2:
		case KEY_NUM8:
			return 3;
		// Codes -10, -5 and '5' give 4, -7 and '#' give 7, '*' gives 8, '1' gives 5 and '3' gives
		// 6.
		case -10:
		case -5:
		case KEY_NUM5:
			return 4;
		case -7:
		case KEY_POUND:
			return 7;
		case KEY_STAR:
			return 8;
		case KEY_NUM1:
			return 5;
		case KEY_NUM3:
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * Sets the given menu to be the current menu; a null menu switches to the
	 * game screen.
	 */
	public void showMenu(ScrollMenu menu) {
		// A non-null menu keeps the previous one in targetMenu so a back action or a finished slot
		// save can return to it.
		if (menu != null) {
			menu.targetMenu = currentMenu;
			currentMenu = menu;
			currentMenu.updateSoftKeyLabels();
			Sprite.clipRight = getWidth();
			Sprite.clipBottom = getHeight();
		} else {
			// Switching to the game narrows sprite clipping to the level screen set by
			// GameLevel.initScreen.
			state = 1;
			Sprite.clipRight = GameLevel.screenWidth;
			Sprite.clipBottom = GameLevel.screenHeight;
		}
		repaint();
	}

	// top scores and levels
	private short[] topScores;

	/**
	 * Names match topScores by rank and stay null for empty ranks.
	 */
	private String[] topNames;

	/**
	 * Each element is an Object[] of a name String and a short[MAX_RECORD_ENTRY] of slot data;
	 * selected indexes into it.
	 */
	private Vector records = new Vector(4, 2);

	/**
	 * Holds slot arrays of removed players until saveScores deletes their stored records.
	 */
	private Vector deletedRecords;

	/**
	 * Rank of the entry just inserted by insertScore, or Integer.MAX_VALUE when there is none.
	 */
	private int newRank = Integer.MAX_VALUE;

	/**
	 * Edited by the name-entry screen; cleared after each accepted name.
	 */
	private StringBuffer nameInput = new StringBuffer(8);

	private MenuItem confirmItem;

	private MenuItem backToListItem;

	private MenuItem addItem;

	/**
	 * Indexes 0 to 19 hold five save slots of SLOT_SIZE shorts. Index 20 holds the
	 * record id in store "p": 0 means not stored yet, a positive id means stored and unchanged,
	 * and a negated id means stored but changed.
	 */
	private final static short MAX_RECORD_ENTRY = 21;

	// score storage-related code

	public void loadScores(byte[] data, int index) {
		// Top scores and the confirm item are rebuilt on every call, even with null data.
		topScores = new short[5];
		topNames = new String[5];
		confirmItem = new MenuItem(0,
				GameCanvas.texts[0]);
		// Layout after the flags byte: the selected player index, then five ranks of a 2-byte
		// big-endian score and a 16-byte name field.
		if (data != null) {
			selected = data[index++];
			for (int i = 0; i < 5; ++i) {
				// Example: bytes 0x01 0x2C give (1 << 8) | 44 = 300.
				topScores[i] = (short) ((data[index++] & 0xff) << 8 | (data[index++] & 0xff));
				if (topScores[i] > 0) {
					topNames[i] = new String(data, index, 8).trim();
				}
				index += SCORE_NAME_LENGTH; // reserve space for 16 characters for the name
			}
		}
		RecordStore rs = null;
		try {
			// Opened without creating it, so a missing store lands in the catch and gives one
			// default player.
			rs = RecordStore.openRecordStore("p", false);
			int count = rs.getNumRecords();
			int recID = 1;
			// Record ids are tried from 1 upward until count records are found; ids of deleted
			// records throw and are skipped.
			while (count > 0) {
				try {
					byte[] buffer = rs.getRecord(recID);
					index = 0;
					if (buffer != null) {
						// Each record is a 16-byte name and then five slots of a 2-byte score and
						// single bytes for level, strength and delay.
						String name = new String(buffer, index, SCORE_NAME_LENGTH).trim();
						index += SCORE_NAME_LENGTH;
						short[] recData = new short[MAX_RECORD_ENTRY];
						int j = 0;
						while (j < 5 * SLOT_SIZE) {
							recData[j++] = (short) ((buffer[index++] & 0xff) << 8 | (buffer[index++] & 0xff));
							recData[j++] = buffer[index++];
							recData[j++] = buffer[index++];
							recData[j++] = buffer[index++];
						}
						// the last slot keeps the record id, negated once changed
						recData[20] = (short) recID;
						records.addElement(new Object[] { name, recData });
						--count;
					}
				} catch (InvalidRecordIDException ip) {
				}
				++recID;
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException rsee) {
				}
			}
			// Also added after a failure part way through, in addition to any players already
			// read.
			records.addElement(new Object[] { GameCanvas.texts[25], new short[MAX_RECORD_ENTRY] });
		}
	}

	/**
	 * 1 byte for selected plus 5 ranks × (2 + 16) bytes = 91.
	 */
	public final static int recordSize() {
		return 91;
	}

	/**
	 * Writes the selected player and top scores into data from pos, then writes only new or
	 * changed players to store "p".
	 */
	public void saveScores(byte[] data, int pos) {
		// One byte, so only indexes up to 127 survive the round trip.
		data[pos++] = (byte) selected;
		for (int i = 0; i < 5; ++i) {
			data[pos++] = (byte) ((topScores[i] >>> 8) & 0xff);
			data[pos++] = (byte) (topScores[i] & 0xff);
			if (topNames[i] != null) {
				byte[] tmp = topNames[i].getBytes();
				System.arraycopy(tmp, 0, data, pos, tmp.length);
			}
			pos += SCORE_NAME_LENGTH; // reserve 16 bytes for the name
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("p", true);
			byte[] buffer;
			String name;
			for (int i = 0; i < records.size(); ++i) {
				// name followed by five bytes for each of the five slots
				buffer = new byte[SCORE_NAME_LENGTH + 5 * (SLOT_SIZE + 1)];
				pos = 0;
				// A positive id marks a stored, unchanged record, which is skipped.
				int id = ((short[]) ((Object[]) records.elementAt(i))[1])[20];
				name = (String) ((Object[]) records.elementAt(i))[0];
				if (id <= 0) {
					byte[] tmp = name.getBytes();
					System.arraycopy(tmp, 0, buffer, pos, tmp.length);
					pos += SCORE_NAME_LENGTH; // reserve SCORE_NAME_LENGTH bytes for the name
					short[] recData = ((short[]) ((Object[]) records
							.elementAt(i))[1]);
					// Each pass writes one slot of five bytes: the two score bytes and then level,
					// strength and delay; the inner j++ steps move through the slot's four shorts.
					for (int j = 0; j < 5 * SLOT_SIZE; ++j) {
						buffer[pos++] = (byte) ((recData[j] >>> 8) & 0xff);

						buffer[pos++] = (byte) (recData[j++] & 0xff);
						buffer[pos++] = (byte) recData[j++];
						buffer[pos++] = (byte) recData[j++];
						buffer[pos++] = (byte) recData[j];
					}
					// A negative id overwrites its record, while 0 adds one and keeps the new
					// positive id in index 20.
					if (id < 0) {
						rs.setRecord(-id, buffer, 0, buffer.length);
					} else if (id == 0) {
						recData[20] = (short) rs.addRecord(buffer, 0, buffer.length);
					}
				}
			}
			if (deletedRecords != null) {
				for (int i = 0; i < deletedRecords.size(); ++i) {
					int id = ((short[]) deletedRecords.elementAt(i))[20];
					// An id of 0 was never stored, so there is nothing to delete.
					if (id != 0) {
						if (id < 0) {
							id = -id;
						}
						rs.deleteRecord(id);
					}
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException rsee) {
			}
		}
	}

	/**
	 * Shorts per save slot: score, level, strength and delay.
	 */
	private final static int SLOT_SIZE = 4;

	private final static int SCORE_NAME_LENGTH = 16;

	/**
	 * Returns a score menu when score enters the top five, otherwise null.
	 */
	public ScrollMenu insertScore(int score) {
		ScrollMenu res = null;
		// A score qualifies if it beats rank 5 or rank 5 is empty.
		if (score > 0 && (score > topScores[4] || (topScores[4] == 0))) {
			String name = (String) ((Object[]) records.elementAt(selected))[0];
			// Carries the new entry down the table, swapping it with each entry it beats so lower
			// entries shift down. Example: {500, 300, 200, 0, 0} with 250 becomes {500, 300, 250,
			// 200, 0} and newRank is 2.
			for (int i = 0; i < 5; ++i) {
				if (score > topScores[i] || (topScores[i] == 0)) {
					short swapScore = topScores[i];
					topScores[i] = (short) score;
					score = swapScore;
					String swapName = topNames[i];
					topNames[i] = name;
					name = swapName;
					newRank = Math.min(i, newRank);
				}
			}
			// The menu is built while newRank is set so the new row is highlighted; removing
			// rightSoftKey leaves only the left key that endLevel sets.
			res = buildScoreMenu();
			res.rightSoftKey = null;

			// Reset so later score lists highlight the current player's entries instead.
			newRank = Integer.MAX_VALUE;
		}
		return res;
	}

	public ScrollMenu buildScoreMenu() {
		// fill is true when no new score was just inserted; then every rank held by the current
		// player's name is highlighted.
		boolean fill = newRank == Integer.MAX_VALUE;
		ScrollMenu scoresMenu = new ScrollMenu(getWidth() - 2 * 3,
				getHeight() - rowHeight);
		// Reads the name of the current player from records.
		String name = (String) ((Object[]) records.elementAt(selected))[0];
		for (int i = 0; i < 5; ++i) {
			if (topScores[i] != 0) {
				MenuItem item = scoresMenu.addEntry(1, topScores[i] + " - "
						+ topNames[i]);
				// A just-inserted row is white, while other highlighted rows use the other color.
				if (i == newRank) {
					item.color = (fill ? 0xdddda0 : 0xffffff);
				} else if (fill && topNames[i].equals(name)) {
					item.color = 0xdddda0;
				}
			} else {
				scoresMenu.addEntry(1, "---");
			}
		}
		scoresMenu.rightSoftKey = closeItem;
		scoresMenu.layoutItems();
		scoresMenu.handler = this;
		state = 5;

		return scoresMenu;
	}

	/**
	 * enabled true builds the load list (state 6), false the save list (state 7).
	 */
	public ScrollMenu buildSlotMenu(boolean enabled) {
		ScrollMenu menu = new ScrollMenu(getWidth() - 2 * 3,
				getHeight() - rowHeight);
		short[] recData = ((short[]) ((Object[]) records.elementAt(selected))[1]);
		for (int i = 0; i < 5; ++i) {
			// A slot with score 0 counts as empty; in load mode it becomes a type 1 entry, the
			// type used for heading rows elsewhere.
			if (recData[i * SLOT_SIZE] == 0) {
				menu.addItem(new MenuItem(enabled ? 1 : 0, i
						+ ": " + texts[41]));
			} else {
				menu.addItem(new MenuItem(0, i + ": l"
						+ recData[i * SLOT_SIZE + 1] + " "
						+ recData[i * SLOT_SIZE]));
			}
		}
		menu.rightSoftKey = ScrollMenu.backItem;
		menu.layoutItems();
		menu.handler = this;
		menu.animating = true;

		// handleAction uses this state to decide whether a chosen slot is read or written.
		state = enabled ? 6 : 7;
		return menu;
	}

	/**
	 * Lists all players under a heading row, followed by addItem.
	 */
	public ScrollMenu buildRecordsMenu() {
		ScrollMenu recordsMenu = new ScrollMenu(getWidth() - 2 * 3,
				getHeight() - rowHeight);
		// The heading is why selectedIndex is selected + 1 and handleAction subtracts 1.
		recordsMenu.addEntry(1, GameCanvas.texts[23]);
		String name;
		for (int i = 0; i < records.size(); ++i) {
			name = (String) ((Object[]) records.elementAt(i))[0];
			if (name != null) {
				recordsMenu.addEntry(0, name);
			}
		}
		// addItem and backToListItem are created once and shared by all later lists.
		if (addItem == null) {
			addItem = new MenuItem(0,
					GameCanvas.texts[20]);
			addItem.hidesRightSoftKey = true;
			backToListItem = new MenuItem(0,
					GameCanvas.texts[38]);
		}
		recordsMenu.addItem(addItem);
		recordsMenu.rightSoftKey = backToListItem;
		recordsMenu.selectedIndex = selected + 1;
		recordsMenu.layoutItems();
		recordsMenu.handler = this;
		recordsMenu.animating = true;
		state = 3;
		return recordsMenu;
	}

	/**
	 * Index of the current player in records; saved and loaded as one byte.
	 */
	private int selected;

	public int level;

	private GameLevel engine;

	public int score;

	public int delay;

	public String[] labels;

	public int strength = -1;

	private short[] logoData;

	/**
	 * Set to 0 while loading, 1 during play, 2 for general menus, 3 for the player list, 4 for
	 * name entry, 5 for scores, and 6 and 7 for loading and saving slots.
	 */
	private int state = 0;

	public Display display;

	/**
	 * Replaced by the count read from "/l" in run().
	 */
	public int levelCount = 9;

	/**
	 * Shared progress item; byte 0 of its data is the percentage shown.
	 */
	public MenuItem loadingItem;

	protected MenuItem startItem;

	protected MenuItem backItem;

	protected MenuItem optionsItem;

	protected MenuItem exitItem;

	protected MenuItem cancelItem;

	protected MenuItem helpItem;

	protected MenuItem aboutItem;

	protected MenuItem recordsItem;

	protected MenuItem quitItem;

	protected MenuItem closeItem;

	protected MenuItem resumeItem;

	private MenuItem playersItem;

	private MenuItem continueItem;

	private MenuItem saveGameItem;

	private MenuItem soundOption;

	private MenuItem musicOption;

	private MenuItem lightOption;

	private MenuItem vibrateOption;

	protected ScrollMenu mainMenu;

	protected ScrollMenu pauseMenu;

	private ScrollMenu currentMenu;

	public int rowHeight;

	/**
	 * Frames fill 70 points, sprites about 20 more, and run() then sets fixed steps from 90 to
	 * 100.
	 */
	private final int progressTotal = 70;

	private boolean redraw;
}
