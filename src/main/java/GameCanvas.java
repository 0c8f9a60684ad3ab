/*
 * Runs a MIDP game shell: one canvas that paints, takes keys and drives menus, loading and
 * gameplay from a single loop thread. run() is a state machine on runState. keyPressed leaves a
 * code in pendingKey, which the loop hands to the current ItemList once per frame, and paint()
 * draws whatever the separate state field selects. handleCommand maps each menu widget's linked
 * code to a screen built by createScreen or to an action. Language resources are read by
 * loadConfig and loadLanguageText. Settings, slot names, slot data and high scores are kept in one
 * record of the "op" record store through saveGame and readRecordStore, which must use the same
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared by this single canvas; the constructor publishes itself in
 * instance and ItemList.controller so static helpers and screens can call back into it.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor; loadLanguageText needs it for resource lookup and for
	 * loadExtraStrings.
	 */
	public static GameCanvas instance = null;
	/**
	 * Long.MAX_VALUE means no music restart is pending; waitForResume sets a time one second after
	 * the canvas reappears and the menu loop plays sound 0 once that time passes.
	 */
	private long musicResumeTime = Long.MAX_VALUE;
	protected static boolean demoMode;
	public static boolean fullVersion = false;
	static boolean lockedItems;
	static boolean finalStageUnlocked;
	public static ImageRenderer appManager;
	public static Graphics graphics;
	public static GameScreen gameEngine;
	private Display display;
	private Image splashImage;
	/**
	 * Selects the splash resource "/br" + splashIndex and scales the splash timeout in
	 * checkTimeout.
	 */
	private byte splashIndex;
	/**
	 * Written from showNotify and hideNotify so each hide or show is handled once, even if the
	 * platform repeats the callback.
	 */
	private volatile boolean paused = false;
	static Widget font;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Drives paint and key routing: -1 draws the blank screen, -3 the splash, GS_GAME the engine,
	 * and any other value the current ItemList.
	 */
	protected int state = -1;
	/**
	 * Loop phase for run(): 1 start, 2 init, 3 menus, 4 loading, 5 gameplay, 6 waiting for the
	 * engine, 7 waiting for a transition; -1 ends the loop and exits the application.
	 */
	public int runState = 1;
	protected volatile boolean transitionDone;
	/**
	 * After '#' is pressed, the next three key codes are collected here and then the buffer is
	 * emptied.
	 */
	private StringBuffer cheatBuffer = new StringBuffer(3);
	private boolean cheatActive;
	private static Thread loopThread;
	/**
	 * Filled by the UI thread in keyPressed and read and cleared by the loop thread once per
	 * frame, so only the latest press before a frame is seen.
	 */
	public int pendingKey;
	/**
	 * hideNotify zeroes showTime and stamps hideTime; waitForResume sees hideTime and polls until
	 * showNotify stamps showTime again.
	 */
	private long showTime;
	private long hideTime;
	/**
	 * Held while painting screens that carry flag 2, the settings screen with a language selector.
	 */
	private final Object paintLock = new Object();
	/**
	 * Used only for timed waits: frame pacing in the menu loop and polling in waitForResume.
	 */
	private final Object sleepLock = new Object();
	static int frameCount;
	ItemList currentScreen;
	ItemList mainMenuScreen;
	ItemList optionsScreen;
	/**
	 * Entry 0 is the sound level: 0 is off, and any other value sets volume value - 1. All three
	 * entries are written as single bytes at the start of the save record.
	 */
	private static int[] saveFlags = { 0, 1, 0 };
	public static int defaultLang;
	public static String[] textTable;
	private static byte langCount;
	public static byte langIndex;
	public static String[] langCodes;
	public static String moreGamesUrl;
	private static String visitUrl;
	/**
	 * Five scores; a zero entry ends the list shown on the hall of fame screen.
	 */
	private static int[] highScores;
	protected static String playerNamePrefix;
	private static byte[] highScoreFlags;
	private static byte[] highScoreExtras;
	/**
	 * One data blob per save slot; an unused slot is stored as the single byte -1.
	 */
	byte[][] saveBlobs;
	String[] playerNames;
	int saveIndex;
	int currentSlot;
	private static long startTime;
	/**
	 * Zero means not seeded yet; handleCommand fills seedTime and seed on the first command, and
	 * both are saved.
	 */
	private static int seedTime;
	private static int seed;
	private static int musicId;
	private static String demoUrl;
	/**
	 * While true, paint returns without drawing. requestRepaint clears it and paint sets it again,
	 * so each request draws one frame. It starts true, so platform-triggered repaints before the
	 * first request draw nothing.
	 */
	private static boolean paintSkip;

	// game state while gameplay is active
	private static final int GS_GAME = 1;

	static {
		playerNamePrefix = "RACER";
		musicId = -1;
		paintSkip = true;
	}

	/**
	 * Three save slots and names are allocated. langIndex -1 marks that no language is chosen yet,
	 * which loadConfig's fallback checks.
	 */
	public GameCanvas(ImageRenderer appManager) {
		this.saveBlobs = new byte[3][];
		this.playerNames = new String[3];
		this.saveIndex = 0;
		this.currentSlot = 0;
		startTime = System.currentTimeMillis();
		demoMode = false;
		GameCanvas.appManager = appManager;
		this.display = DeviceManager.getDisplay();
		GameCanvas.instance = this;
		ItemList.controller = this;
		langIndex = -1;
	}

	/**
	 * Runs run() with runState 1 on the caller's thread, which makes the canvas current, starts
	 * the loop thread and returns.
	 */
	public final void startLoop() {
		this.run();
	}

	/**
	 * Publishes the current Graphics to ImageRenderer and GameScreen before drawing, because their
	 * drawing code uses those static fields rather than a parameter.
	 */
	public final void paint(final Graphics graphics) {
		if (paintSkip) {
			return;
		}
		paintSkip = true;

		GameCanvas.graphics = graphics;
		ImageRenderer.graphics = graphics;
		GameScreen.graphics = GameCanvas.graphics;

		if (state == GS_GAME) {
			gameEngine.draw();
		}else if (state == -3) {
			drawSplash();
		}else if (state == -1) {
			paintBlankScreen();
		}else if (currentScreen != null) {
			drawBackground();

			// Flag 2 is set by createScreen on the settings screen when it adds the language
			// selector; that screen is painted under paintLock.
			if ((currentScreen.flags & 2) != 0) {
				synchronized (paintLock) {
					currentScreen.paint(ImageRenderer.graphics);
				}
			} else {
				currentScreen.paint(GameCanvas.graphics);
			}

			drawOverlay();
		}
	}

	/**
	 * Clears to black and centres the splash image; drawImage anchor 3 is HCENTER | VCENTER.
	 */
	protected void drawSplash() {
		final int width = this.getWidth();
		final int height = this.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		final int halfWidth = width / 2;
		final int halfHeight = height / 2;
		if (splashImage != null) {
			graphics.drawImage(splashImage, halfWidth, halfHeight, 3);
		}
	}

	protected void drawBackground() {
		ImageRenderer.graphics.setColor(0);
		ImageRenderer.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	protected void drawOverlay() {
	}

	 /**
	  * Highlights the focused widget only on lists whose extraHeight is 3. createScreen stores the
	  * screen type there, and type 3 is the language picker.
	  */
	 void drawFocusBox(final Graphics graphics, final int mode,
			final ItemList list, final Widget widget, final boolean focused) {
		if (list.extraHeight == 3 && focused) {
			int offsetX = 0;
			final int color = graphics.getColor();
			final int boxHeight = widget.getHeight() + 2;

			// With mode bit 1 set, x is measured from the screen centre, so the box is shifted
			// left by half the width to start 4 pixels from the left edge.
			if ((mode & 1) != 0x0) {
				offsetX -= GameCanvas.screenWidth >> 1;
			}

			graphics.setColor(2577467);
			// The box spans the width minus 8 pixels and starts 2 pixels above the widget, at
			// widget height + 2; the caller's colour is restored afterwards.
			graphics.fillRect(offsetX + 4, widget.y - 2,
					GameCanvas.screenWidth - 8, boxHeight);
			graphics.setColor(5085549);
			graphics.drawRect(offsetX + 4, widget.y - 2,
					GameCanvas.screenWidth - 8, boxHeight);
			graphics.setColor(color);
		}
	}

	int getItemOffset(final Widget widget) {
		return 0;
	}

	protected void paintBlankScreen() {
	}

	/**
	 * A missing or unreadable resource is ignored, leaving splashImage as it was.
	 */
	protected void loadSplash() {
		try {
			final DataInputStream in = new DataInputStream(this.getClass()
					.getResourceAsStream(
							"/br" + this.splashIndex));
			this.splashImage = ImageRenderer.readImage(in, -1);
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * The timeout grows with splashIndex: (splashIndex + 1) * 1500 ms after since. Starting at 0,
	 * state -1 ends after 1500 ms (index 1, state -3, returns true), then state -3 ends after 3000
	 * ms (index 2, non-negative, state 2 if the main menu exists). Only the move from -1 to -3
	 * returns true.
	 */
	protected final boolean checkTimeout(final long since) {
		final long elapsed = System.currentTimeMillis() - since;
		final long timeout = (this.splashIndex + 1) * 1500;
		if (state == -3
				&& elapsed > timeout) {
			++this.splashIndex;
			// A non-negative index ends the splash sequence and releases the image; a negative
			// index loads the next splash.
			if (this.splashIndex >= 0) {
				if (mainMenuScreen != null) {
					state = 2;
				}
				this.splashImage = null;
			} else {
				this.loadSplash();
			}
			this.requestRepaint();
			return false;
		}
		if (state == -1
				&& elapsed > timeout) {
			++this.splashIndex;
			state = -3;
			this.requestRepaint();
			return true;
		}
		return false;
	}

	protected void onInit() {
	}

	/**
	 * Acts only after a matching hideNotify. Setting showTime releases the loop's waitForResume,
	 * music stored at hide time restarts outside a loaded game, and the screen is marked dirty for
	 * a full redraw.
	 */
	public final void showNotify() {
		if (this.paused) {
			this.paused = false;
			this.showTime = System.currentTimeMillis();
			if (GameCanvas.musicId != -1 && !GameCanvas.gameEngine.loaded) {
				SoundManager.playSound(GameCanvas.musicId);
			}
			if (this.currentScreen != null) {
				this.currentScreen.dirty = true;
			}
		}
	}

	/**
	 * Stores the looping sound id so showNotify can restart it, then stops sound and pauses the
	 * engine; the non-zero hideTime is what the loop thread checks.
	 */
	public final void hideNotify() {
		if (!this.paused) {
			this.paused = true;
			this.hideTime = System.currentTimeMillis();
			this.showTime = 0L;
			this.musicResumeTime = Long.MAX_VALUE;
			GameCanvas.musicId = SoundManager.loopSoundId;
			SoundManager.stopSound();
			GameCanvas.gameEngine.pause();
		}
	}

	/**
	 * The outer while runs once: the inner loop exits only when runState is -1, then the break
	 * leads to stopping sound and exiting the application.
	 */
	public final void run() {
		while (true) {
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();

			while (this.runState != -1) {
				switch (this.runState) {
				// Runs on the caller's thread. runState becomes 2 before the thread starts, so the
				// new thread enters init and this call returns.
				case 1:
					if (this.display.getCurrent() != this) {
						this.display.setCurrent(this);
					}
					this.runState = 2;
					(GameCanvas.loopThread = new Thread(this)).start();
					return;
				case 2:
					
					// Starts with sound level 0 (silent) before the subclass hook runs.
					setMode(0, 0);
					
					this.onInit();
					this.runState = 3;
					continue;

				case 3:
					
					while (runState == 3) {
						this.waitForResume();
		
						final long now = System.currentTimeMillis();
						// Music deferred by waitForResume starts once, and only while no game is
						// loaded.
						if (now > this.musicResumeTime) {
							this.musicResumeTime = Long.MAX_VALUE;
				
							if (!GameCanvas.gameEngine.loaded) {
								SoundManager.playSound(0);
							}
						}
						final int key = this.pendingKey;
						this.pendingKey = 0;
						if (key != 0) {
							this.dispatchKey(key);
						}
						this.requestRepaint();//calls paint method
						final long frameTime = System.currentTimeMillis() - now;
						Thread.yield();
						// Frames are paced to 70 ms: a 20 ms frame waits 50 ms, and a frame of 70
						// ms or more does not wait, so menus run at about 14 frames per second.
						if (frameTime < 70L) {
							synchronized (this.sleepLock) {
								try {
									this.sleepLock.wait(70L - frameTime);
								} catch (InterruptedException ex) {
								}
							}
						}
					}
					continue;

				case 4:
					// Loads the profile, starts engine loading, then case 6 waits for the engine
					// before gameplay.
					this.loadProfile();
					GameCanvas.gameEngine.startLoading();
					Thread.yield();
					this.runState = 6;
					continue;

				case 5:
					
					// Gameplay loop with no sleep of its own; each pass runs one engine update and
					// ends by a break back to the menu state.
					while (this.runState == 5) {
						// True when the canvas was hidden and shown again since the last pass.
						final boolean autoPaused = this.waitForResume();
						final boolean phonePaused = MainCanvas.pauseRequested;
						MainCanvas.pauseRequested = false;
						if (GameCanvas.gameEngine.backRequested && !autoPaused) {
							GameCanvas.gameEngine.resume();
						}
						// Leaves gameplay for the options screen when the canvas was hidden, the phone
						// paused the MIDlet or -6 arrives (keyPressed turns -7 into -6 during play),
						// unless gameEngine.backRequested is set.
						if (!GameCanvas.gameEngine.backRequested && (autoPaused || phonePaused || this.pendingKey == -6)) {
							this.pendingKey = 0;
							this.runState = 3;
							GameCanvas.gameEngine.pause();
							this.optionsScreen.reset();
							this.onScreenShown(this.optionsScreen);
							// Both paths break to menu state 3; sound is stopped here only when
							// hideNotify has not already stopped it.
							if (!autoPaused) {
								SoundManager.stopSound();
								break;
							}
							break;
						} else {
							// update returning true ends the game and goes back to the main
							// menu.
							if (GameCanvas.gameEngine.update()) {
								this.returnToMain(-1);
								break;
							}
							continue;
						}
					}
					continue;

				case 6:
					// Stays here, repainting each pass, until the engine sets backRequested; then
					// the engine is resumed and gameplay starts.
					if (GameCanvas.gameEngine.backRequested) {
						GameCanvas.gameEngine.resume();
						this.runState = 5;
					} else {
						Thread.yield();
					}
					this.requestRepaint();
					continue;

				case 7:
					// Keeps repainting until transitionDone is set, then returns to menu handling.
					if (this.transitionDone) {
						this.runState = 3;
					} else {
						Thread.yield();
					}
					this.requestRepaint();
					continue;
				}
			}
			break;
		}
		SoundManager.stopSound();
		DeviceManager.exitApp();
	}

	/**
	 * The code argument is not read; the main menu is shown, state 2 selects menu painting, and
	 * the loop goes back to menus.
	 */
	protected void returnToMain(final int code) {
		this.transitionDone = true;
		this.onScreenShown(this.mainMenuScreen);
		state = 2;
		this.runState = 3;
	}

	/**
	 * On a text-input screen (flag 1048576, set for the name entry screen) each key goes to
	 * TextInput first. The screen also gets it only when it is not busy, or for -6, -5, 0, or -7
	 * while TextInput reports no edit.
	 */
	protected void dispatchKey(final int key) {
		if (this.currentScreen != null) {
			if ((this.currentScreen.flags & 1048576) != 0x0) {
				TextInput.handleKey(key, this.currentScreen);
			}
			if ((this.currentScreen.flags & 1048576) == 0x0
					|| !this.currentScreen.busy
					|| key == -6 || key == -5
					|| key == 0
					|| (key == -7 && !TextInput.edited)) {
				this.currentScreen.handleKey(key);
			}
		}
	}

	public final void keyPressed(int key) {
		// After '#', the next three key codes are collected and then the buffer is cleared; '#'
		// itself is not stored.
		if (this.cheatActive) {
			this.cheatBuffer.append((char) key);
			if (this.cheatBuffer.length() == 3) {
				this.cheatBuffer.setLength(0);
				this.cheatActive = false;
			}
		} else if (key == Canvas.KEY_POUND) {
			this.cheatActive = true;
		}
		// During gameplay, every key except -7 goes straight to the engine and never reaches
		// pendingKey.
		if (state == GS_GAME && key != -7) {
			GameCanvas.gameEngine.keyPressed(key);
			return;
		}
		if (state == GS_GAME && key == -7) {
			key = -6;
		}
		this.pendingKey = key;
	}

	/**
	 * Outside gameplay a release clears pendingKey, so a key pressed and released within one frame
	 * is not dispatched.
	 */
	public final void keyReleased(final int key) {
		if (state == GS_GAME) {
			GameCanvas.gameEngine.keyReleased(key);
			return;
		}
		this.pendingKey = 0;
	}

	/**
	 * Overwrites entries 43 to 45, the level labels of the sound selector built in createScreen
	 * type 7; the table must hold at least 46 entries.
	 */
	void loadExtraStrings(final DataInputStream in) {
		textTable[43] = "II";
		textTable[44] = "IIII";
		textTable[45] = "IIIIII";
	}

	/**
	 * Record layout: the saveFlags bytes, langIndex byte, startTime long, seedTime and seed ints,
	 * the names section from writeNames, then five high-score entries from writeRecordStore.
	 * readRecordStore reads the same order, so the two must change together. Any exception drops
	 * the save without notice.
	 */
	final void saveGame() {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
			final DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < GameCanvas.saveFlags.length; ++i) {
				out.writeByte(GameCanvas.saveFlags[i]);
			}
			out.writeByte(GameCanvas.langIndex);
			out.writeLong(GameCanvas.startTime);
			out.writeInt(GameCanvas.seedTime);
			out.writeInt(GameCanvas.seed);
			this.writeNames(out);
			writeRecordStore(out, buffer, true);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the sound level for any index.
	 */
	public static final int getMode(final int index) {
		return GameCanvas.saveFlags[0];
	}

	/**
	 * The mode argument is not read. Level 0 stops sound; otherwise volume is value - 1, and music
	 * 0 starts only when switching on from off outside a loaded game: 0 to 2 sets volume 1 and
	 * plays, 2 to 3 only sets volume 2.
	 */
	public static final void setMode(final int mode, final int value) {
		final int wasZero = GameCanvas.saveFlags[0] == 0 ? 1 : 0;
		GameCanvas.saveFlags[0] = value;
		if (GameCanvas.saveFlags[0] == 0) {
			SoundManager.stopSound();
		} else {
			SoundManager.setVolume(GameCanvas.saveFlags[0] - 1);
			if (!GameCanvas.gameEngine.loaded && wasZero != 0) {
				SoundManager.playSound(0);
			}
		}
	}

	/**
	 * resumeGame shows the language picker (type 3); otherwise the menu starts in the stored
	 * language.
	 */
	protected final void startGame(final boolean fresh, final boolean resumeGame) {
		if (resumeGame) {
			this.onScreenShown(this.createScreen(3, null));
		} else {
			// readRecordStore has just restored the saved langIndex, so its text is loaded here.
			loadLanguageText();
			BitmapFont.loadFont(this.getClass());
			this.showMainMenu();
		}
	}

	private void showMainMenu() {
		// defaultLang holds the saved sound level (2 when nothing is saved yet).
		setMode(0, ImageRenderer.enabled ? defaultLang : 0);
		this.onScreenShown(this.mainMenuScreen);
		this.mainMenuScreen.reset();
	}

	/**
	 * Builds the ItemList for a numeric screen type and stores the type in extraHeight. Types
	 * without a case return null. Several types read mainMenuScreen.itemWidth, so type 4 must be
	 * built before them.
	 */
	public ItemList createScreen(final int type, final ItemList parent) {
		ItemList screen = null;
		System.out.println("Controller   type :" + type);
		switch (type) {
		case 0:
			System.out.println();
			screen = new ItemList(screenWidth, screenHeight, font, null);
			screen.anchor = 17;
			screen.marginX = (mainMenuScreen.itemWidth >> 1) + 18;
			break;

		case 2: {
			screen = new ItemList(screenWidth - 16, screenHeight, font, null);
			screen.flags = 1;
			screen.anchor = 20;
			screen.rightCommand = new Widget(10, 14, parent);
			break;
		}

		// Language picker: each image resource "/lp__" + code holds a 2-byte length and image
		// bytes. Each item's linked code is 25 + its language index, which handleCommand maps
		// back, and a language whose image fails is left out.
		case 3: {
			screen = this.createScreen(0, parent);
			Widget item = null;
			for (int i = 0; i < langCount; ++i) {
				try {
					final DataInputStream in = new DataInputStream(this
							.getClass().getResourceAsStream(
									"/lp__" + langCodes[i]));
					final short size = in.readShort();
					final byte[] buffer = new byte[size];
					in.readFully(buffer);
					in.close();
					item = screen.addContent(0, Image.createImage(buffer, 0, size), false);
					item.linked = i + 25;
					item.y = 5;
				} catch (Exception ex) {
				}
			}
			// "/lpok" uses the same length-prefixed format and becomes the left command of the
			// picker.
			try {
				final DataInputStream in = new DataInputStream(this.getClass()
						.getResourceAsStream("/lpok"));
				final short size = in.readShort();
				final byte[] buffer = new byte[size];
				in.readFully(buffer);
				in.close();
				final Image img = Image.createImage(buffer, 0, buffer.length);
				item = new Widget(4, null, img);
				item.iconIndex = 0;
			} catch (Exception ex) {
				System.out.println("language picture read error: lpok");
			}
			screen.leftCommand = item;
			screen.reset();
			break;
		}

		// Main menu; it also builds the in-game options screen through type 9, so both fields are
		// set together.
		case 4: {
			mainMenuScreen = new ItemList(screenWidth, screenHeight,
					font, null);
			mainMenuScreen.anchor = 17;
			mainMenuScreen.marginX = (mainMenuScreen.itemWidth >> 1) + 18;
			Widget item = new Widget(0, 4);
			mainMenuScreen.addItemWithKey(item, 12);
			item = new Widget(0, 3);
			mainMenuScreen.addItemWithKey(item, 7);
			item = new Widget(0, 8);
			mainMenuScreen.addItemWithKey(item, 14);
			item = new Widget(0, 1);
			mainMenuScreen.addItemWithKey(item, 79);
			mainMenuScreen.reset();
			createScreen(9, null);
			screen = mainMenuScreen;
			break;
		}

		case 5: {
			screen = this.createScreen(0, parent);
			screen.addContent(3, textTable[30], true);

			screen.leftCommand = new Widget(0, 23);
			screen.rightCommand = new Widget(10, 24, parent);
			screen.reset();
			break;
		}

		// Settings: the sound selector's index is the sound level, and linked 8 applies it through
		// setMode. The language selector appears only outside a loaded game and with more than one
		// language; back (linked 11) saves.
		case 7: {
			screen = this.createScreen(0, parent);
			final int[] soundLabels = new int[]{22, 43, 44, 45};
			final Widget soundWidget = new Widget(0, soundLabels, null);
			soundWidget.iconIndex = 18;
			soundWidget.linked = 8;
			soundWidget.setIndex(GameCanvas.saveFlags[0]);
			screen.addItemWithKey(soundWidget, soundWidget.linked);
			if (!GameCanvas.gameEngine.loaded && GameCanvas.langCount > 1) {
				final int[] langItems = new int[GameCanvas.langCount];
				for (int i = 0; i < GameCanvas.langCount; ++i) {
					langItems[i] = 12;
				}
				
				final Widget langWidget = new Widget(0, langItems, null);
				
				langWidget.iconIndex = 11;
				langWidget.linked = 10;
				langWidget.setIndex(GameCanvas.langIndex);
				screen.addItemWithKey(langWidget, langWidget.linked);
				screen.flags |= 2;
			}
			final Widget backButton = new Widget(10, 14, parent);
			backButton.linked = 11;
			screen.rightCommand = backButton;
			screen.reset();
			break;
		}

		case 9: {
			optionsScreen = new ItemList(screenWidth, screenHeight,
					font, null);
			optionsScreen.anchor = 17;
			optionsScreen.marginX = (mainMenuScreen.itemWidth >> 1) + 18;

			Widget resume = new Widget(0, 17);
			optionsScreen.addItemWithKey(resume, 16);
			
			// The full version entry is added only while fullVersion is false.
			if (!GameCanvas.fullVersion) {
				Widget fullVersionItem = new Widget(0, 71);
				optionsScreen.addItemWithKey(fullVersionItem, 17);
			}

			Widget settings = new Widget(0, 3);
			optionsScreen.addItemWithKey(settings, 7);

			Widget help = new Widget(0, 7);
			optionsScreen.addItemWithKey(help, 13);

			Widget quit = new Widget(0, 13);
			optionsScreen.addItemWithKey(quit, 5);

			optionsScreen.reset();
			screen = optionsScreen;

			break;
		}

		case 11: {
			final Widget msgWidget = new Widget(2, 28, null);
			final ItemList screenHallOfFame = new ItemList(screenWidth,
					screenHeight, font, msgWidget);
			screenHallOfFame.rightCommand = new Widget(10, 14, mainMenuScreen);
			// A zero first score shows a single message item; otherwise scores are listed in order
			// up to five, stopping at the first zero.
			if (GameCanvas.highScores[0] == 0) {
				screenHallOfFame.anchor = 17;
				screenHallOfFame.marginX = (mainMenuScreen.itemWidth >> 1) + 18;
				screenHallOfFame.createItem(2, 33, null);
			} else {
				screenHallOfFame.anchor = 20;
				
				for (int i = 0; i < 5 && GameCanvas.highScores[i] != 0; ++i) {
					screenHallOfFame.createItem(2, -1, Integer
							.toString(GameCanvas.highScores[i]));
				}
			}
			screenHallOfFame.reset();
			screen = screenHallOfFame;
			break;
		}

		case 12: {
			screen = this.createScreen(0, parent);
			screen.addContent(3, textTable[46], true);
			final Widget okButton = new Widget(10, 23, parent);
			okButton.linked = 21;
			screen.leftCommand = okButton;
			screen.rightCommand = new Widget(10, 24, parent);
			screen.rightCommand.linked = 20;
			screen.reset();
			break;
		}

		// One entry per save slot, keyed 66 to 68, which handleCommand turns into currentSlot;
		// back (linked 64) saves.
		case 16: {
			screen = this.createScreen(0, parent);
			for (int i = 0; i < 3; ++i) {
				screen.addItemWithKey(new Widget(0, -1, 
							this.getPlayerName(i)), i + 66);
			}
			screen.rightCommand = new Widget(10, 14, mainMenuScreen);
			screen.rightCommand.linked = 64;
			screen.reset();
			break;
		}

		case 17: {
			screen = this.createScreen(0, parent);
			screen.createItem(2, 52, null);
			screen.leftCommand = new Widget(10, 23, parent);
			screen.leftCommand.linked = 62;
			screen.rightCommand = new Widget(10, 24, parent);
			screen.reset();
			break;
		}

		case 18: {
			// name input screen
			screen = createScreen(0, parent);
			screen.flags |= 1048576;
			final Widget nameLabel = new Widget(2, 49, null);
			nameLabel.fontId = 3;
			
			screen.addItem(nameLabel);
			 
			screen.addContent(3, textTable[53], true);
			screen.leftCommand = new Widget(0, 0, parent);
			screen.leftCommand.linked = 60;
			screen.rightCommand = new Widget(10, 14, parent);
			TextInput.begin(null, 0, 40, this
					.getPlayerName(this.currentSlot), screen, false);
			screen.reset();
			break;
		}

		// Actions for currentSlot: 58 selects it, 59 opens name entry and 61 asks for confirmation
		// before clearing.
		case 19: {
			screen = this.createScreen(0, parent);
			screen.createItem(0, 15, mainMenuScreen).linked = 58;
			screen.createItem(0, 50, null).linked = 59;
			screen.createItem(0, 51, null).linked = 61;
			screen.rightCommand = new Widget(0, 14, null);
			screen.rightCommand.linked = 65;
			screen.reset();
			break;
		}

		case 22:
			screen = new ItemList(screenWidth, screenHeight, font, null);
			screen.anchor = 20;
			// Main menu items wider than 204 pixels leave no margin; otherwise the margin is 13.
			if (mainMenuScreen.itemWidth > 204) {
				screen.marginX = 0;
				break;
			}
			screen.marginX = 13;
			break;

		default:
			break;
		}
		if (screen != null) {
			screen.extraHeight = type;
		}

		return screen;
	}

	/**
	 * Seeds seedTime and seed on the first call, even with a null widget, then dispatches on
	 * widget.linked. Most cases show a screen from createScreen; others change sound, language,
	 * slots or saving, or launch a URL.
	 */
	public void handleCommand(final Widget widget, final ItemList parent) {
		if (GameCanvas.seedTime == 0) {
			GameCanvas.seedTime = (int) System.currentTimeMillis();
			GameCanvas.seed = ImageRenderer.nextRandom(32);
		}
		if (widget == null) {
			return;
		}
		switch (widget.linked) {
		case 3:
			onScreenShown(createScreen(11, parent));
			return;

		case 4:
			ImageRenderer.exitGame();
			return;

		case 5:
			onScreenShown(createScreen(6, parent));
			return;

		case 7:
			onScreenShown(createScreen(7, parent));
			return;

		case 8:
			setMode(0, widget.getIndex());
			return;

		case 10:
			// Changes text and font immediately and refreshes the soft keys; the choice is written
			// when the settings back command (11) saves.
			if (langCount > 1) {
				langIndex = (byte) widget.getIndex();
				loadLanguageText();
				BitmapFont.loadFont(this.getClass());
				currentScreen.updateSoftKeys();
				return;
			}
			break;

		case 11:
			this.saveGame();
			return;

		case 13:
			this.buildTextScreen(17, parent);
			return;

		case 14:
			this.buildTextScreen(18, parent);
			return;

		case 16:
			// Clears the menu screen and switches the loop to gameplay.
			onScreenShown(null);
			this.runState = 5;
			SoundManager.playSound(1);
			return;

		case 18:
			onScreenShown(createScreen(10, parent));
			return;

		case 19:
			launchUrl(moreGamesUrl);
			return;

		case 20:
			GameCanvas.setMode(0, 0);
			return;

		case 21:
			setMode(0, GameCanvas.defaultLang == 0 ? 2 : GameCanvas.defaultLang);
			return;

		case 57:
		case 65:
			onScreenShown(createScreen(16, parent));
			return;

		case 58:
			this.saveIndex = this.currentSlot;
			// The widget's content holds the list to return to; the chosen slot is saved right
			// away.
			this.onScreenShown((ItemList) widget.content);
			this.saveGame();
			return;

		case 59:
			onScreenShown(createScreen(18, parent));
			return;

		case 63:
			this.playerNames[this.currentSlot] = TextInput.getResult();
			this.saveGame();
			// falls through to store the name again and show the slot list
		case 60:
			this.playerNames[this.currentSlot] = TextInput.getResult();
			onScreenShown(createScreen(16, parent));
			return;

		case 61:
			onScreenShown(createScreen(17, parent));
			return;

		case 62:
			// Resets the slot to the same one-byte -1 blob that writeNames stores for an empty
			// slot.
			this.saveBlobs[this.currentSlot] = new byte[1];
			this.saveBlobs[this.currentSlot][0] = -1;
			return;

		case 64:
			this.saveGame();
			return;

		case 79:
			onScreenShown(createScreen(15, parent));
			return;

		case 80:
			onScreenShown(createScreen(20, parent));
			return;

		case 81:
			launchUrl(visitUrl);
			return;

		case 82:
			onScreenShown(createScreen(21, null));
			return;

		case 83: {
			// The current screen is shown again after the launch, before the exit request.
			ItemList returnScreen = this.currentScreen;
			launchUrl(GameCanvas.demoUrl);
			this.onScreenShown(returnScreen);
			GameCanvas.appManager.requestExit();
			return;
		}

		default:
			// Language picker codes: linked 27 gives langIndex 2. The choice is loaded, saved and
			// followed by the main menu.
			if (widget.linked >= 25 && widget.linked <= 45) {
				if (langCount > 1) {
					langIndex = (byte) (widget.linked - 25);
					loadLanguageText();
					BitmapFont.loadFont(this.getClass());
					saveGame();
					showMainMenu();
					return;
				}
				break;
			}
			// Slot codes: linked 67 selects slot 1 and opens its action list.
			if (widget.linked >= 66 && widget.linked <= 76) {
				this.currentSlot = widget.linked - 66;
				onScreenShown(this.createScreen(19, parent));
			}
			break;
		}
	}

	/**
	 * Exit is requested whether or not the platform accepted the URL; request errors are ignored.
	 */
	private static void launchUrl(final String url) {
		SoundManager.stopSound();
		try {
			DeviceManager.platformRequest(url);
		} catch (Exception ex) {
		}
		appManager.requestExit();
	}

	/**
	 * The won argument is not read; it only returns to menu state 2.
	 */
	public void setStateReady(final boolean won) {
		this.state = 2;
	}

	public void onScreenShown(final ItemList screen) {
	}

	/**
	 * Returns true only when a hide has happened since the last call. It clears hideTime, then
	 * polls every 100 ms until showNotify sets showTime, which blocks the loop thread while the
	 * canvas is hidden. In menu state with no game loaded it schedules music one second after
	 * showing.
	 */
	private boolean waitForResume() {
		if (this.hideTime > 0L) {
			this.hideTime = 0L;
			while (this.showTime <= 0L) {
				synchronized (this.sleepLock) {
					try {
						this.sleepLock.wait(100L);
					} catch (InterruptedException ie) {
					}
				}
			}
			if (this.state == 2 && !GameCanvas.gameEngine.loaded) {
				this.musicResumeTime = this.showTime + 1000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Format: a 2-byte count followed by that many writeUTF strings; a negative count fails while
	 * allocating the array.
	 */
	private static String[] readStringArray(final DataInputStream in)
			throws IOException {
		final short count = in.readShort();
		final String[] arr = new String[count];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = in.readUTF();
		}
		return arr;
	}

	/**
	 * The first block of "/text__" + code + ".txt" is the main string table. On any failure with a
	 * non-zero langIndex, including -1 out of range, the index falls back to 0 and loading runs
	 * once more. If language 0 also fails, textTable stays null because it was cleared first.
	 */
	public static final synchronized void loadLanguageText() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(GameCanvas.instance.getClass()
					.getResourceAsStream("/text__" + GameCanvas.langCodes[GameCanvas.langIndex] + ".txt"));
			GameCanvas.textTable = null;
			GameCanvas.textTable = readStringArray(in);
			GameCanvas.instance.loadExtraStrings(in);
			in.close();
			GameCanvas.textTable[43] = "II";
			GameCanvas.textTable[44] = "IIII";
			GameCanvas.textTable[45] = "IIIIII";
		} catch (Exception ex) {
			if (GameCanvas.langIndex != 0) {
				GameCanvas.langIndex = 0;
				loadLanguageText();
			}
		}
	}

	/**
	 * Reads the code list from "/lang" and keeps only codes whose text resource opens, packing
	 * them to the front. Codes [a, b, c] with b missing give langCount 2 and the first two entries
	 * a and c.
	 */
	protected final boolean loadConfig() {
		final DataInputStream in = new DataInputStream(this.getClass()
				.getResourceAsStream("/lang"));
		try {
			GameCanvas.langCodes = ImageRenderer.readStrings(in);
			String lang = null;
			GameCanvas.langCount = 0;
			for (int i = 0; i < GameCanvas.langCodes.length; ++i) {
				try {
					lang = GameCanvas.langCodes[i];
					final DataInputStream inner = new DataInputStream(this
							.getClass().getResourceAsStream(
									"/text__" + GameCanvas.langCodes[i] + ".txt"));
					// A missing resource gives a null stream, so close throws and the catch drops
					// that code.
					inner.close();
					System.gc();
				} catch (Exception ex) {
					GameCanvas.langCodes[i] = null;
					continue;
				}

				GameCanvas.langCodes[GameCanvas.langCount++] = lang;
			}
			String value = "DemoMode";
			value = DeviceManager.getProperty("DemoMode");
			// Demo mode is on when the property is present and not "off" in any letter case.
			demoMode = (value != null && !value.toLowerCase().equals("off"));

			value = "DemoURL";
			value = DeviceManager.getProperty("DemoURL");
			GameCanvas.demoUrl = (value != null) ? value : "";
			
			value = DeviceManager.getProperty("GetMoreDisneyURL");
			GameCanvas.moreGamesUrl = value;
			if (GameCanvas.moreGamesUrl != null && GameCanvas.moreGamesUrl.trim().equals("")) {
				GameCanvas.moreGamesUrl = null;
			}
			GameCanvas.moreGamesUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

			value = DeviceManager.getProperty("VisitDisneyURL");
			GameCanvas.visitUrl = value;
			// A blank property counts as absent.
			if (GameCanvas.visitUrl != null && GameCanvas.visitUrl.trim().equals("")) {
				GameCanvas.visitUrl = null;
			}
			
			// reads key/value pairs until the end of the stream
			while (true) {

				// The stream is read as key and value pairs. Reading past its end throws, and that
				// exception is the only way out of this loop.
				final String key = in.readUTF();

					value = in.readUTF();

				if ("communityURL".equals(key)) {
					if (!value.startsWith("jad:")) {
						continue;
					}
					value = value.substring(4);
					String keyPart = null;
					String valuePart = null;
					// The text after "jad:" is split at its last '|' (char 124): the part before
					// names an application property, and its value is URL-encoded and appended
					// after the part behind, with "&url=".
					final int pipePos = value.lastIndexOf(124);
					if (pipePos == -1 || value.substring(pipePos + 1).trim().length() == 0) {
						keyPart = ((pipePos == -1) ? value : value.substring(0,
								pipePos));
						valuePart = keyPart;
						keyPart = DeviceManager.getProperty(keyPart);
						continue;
					}
					keyPart = value.substring(0, pipePos);
					valuePart = value.substring(pipePos + 1);
					value = DeviceManager.getProperty(keyPart);
					if (value == null) {
						continue;
					}
					value = new StringBuffer().append(valuePart).append("&url=")
							.append(urlEncode(value)).toString();
					if (value.length() <= 128) {
						continue;
					}
					continue;
				}
			}

		} catch (Exception ex) {
			try {
				in.close();
			} catch (Exception e) {
			}
			// Returns true only when no language had been chosen yet (langIndex below 0) and more
			// than one language is available; the index then defaults to 0.
			if (GameCanvas.langIndex < 0) {
				GameCanvas.langIndex = 0;
				if (GameCanvas.langCount > 1) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * The text file is a series of blocks, each a 2-byte count followed by that many writeUTF
	 * strings. The loop skips index blocks: each skipBytes(readShort()) skips one string. Block 17
	 * is read for linked 13 and block 18 for linked 14. Any failure is ignored and no screen is
	 * shown.
	 */
	private void buildTextScreen(final int index, final ItemList parentScreen) {
		try {
			
			final DataInputStream inner = new DataInputStream(this.getClass().getResourceAsStream("/text__"+ GameCanvas.langCodes[GameCanvas.langIndex]+".txt"));
			final ItemList screen = this.createScreen(2, parentScreen);
			// skip the text blocks before the requested one
			for (int j = 0; j < index; ++j) {
				final short count = inner.readShort();
				for (int k = 0; k < count; ++k) {
					inner.skipBytes(inner.readShort());
				}
			}
			final short itemCount = inner.readShort();
			
			// In demo mode an extra line comes before the block 18 text.
			if (demoMode && index == 18) {
				screen.addContent(3, TrickGame.menuStrings[2], false);
			}
			for (int j = 0; j < itemCount; ++j) {
				screen.addContent(3, inner.readUTF(), true);
			}
			// For block 18 the loaded lines are discarded and replaced by one fixed text.
			if (index == 18) {
				screen.items.removeAllElements();
				screen.addContent(3,
						"版本：1.0|示例网|科技有限公司|客服邮箱:|service@company.example|客服电话:|4000000000", true);
			}
			inner.close();
			screen.reset();
			this.onScreenShown(screen);
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets all five high-score entries to zero, used when no valid record exists.
	 */
	private static void initSaveArrays() {
		GameCanvas.highScores = new int[5];
		GameCanvas.highScoreFlags = new byte[5];
		GameCanvas.highScoreExtras = new byte[5];
	}

	/**
	 * Appends the five high-score entries and stores the whole buffer as record 1. An empty store
	 * gets the record through addRecord, where MIDP gives the first record of a new store id 1;
	 * later saves overwrite it. Failures are ignored.
	 */
	private static void writeRecordStore(final DataOutputStream outer,
			final ByteArrayOutputStream buffer, final boolean flag) {
		try {
			for (int i = 0; i < 5; ++i) {
				outer.writeInt(GameCanvas.highScores[i]);
				outer.writeByte(GameCanvas.highScoreFlags[i]);
				outer.writeByte(GameCanvas.highScoreExtras[i]);
			}
			buffer.close();
			outer.close();
			final byte[] data = buffer.toByteArray();
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("op", true);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} catch (Exception ex) {
			}
			finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (Exception ex3) {
				}
			}
		} catch (Exception ex2) {
		}
	}

	/**
	 * Returns true when no saved record could be opened; the store is then deleted so the next
	 * save recreates it. Fields are read in saveGame's order. When no stream exists the first read
	 * throws, so the high-score tables stay zeroed.
	 */
	final boolean readRecordStore() {
		boolean flag = true;
		RecordStore rs = null;
		DataInputStream in = null;
		try {
			rs = RecordStore.openRecordStore("op", false);
			in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			flag = false;
		} catch (Exception ex) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
			rs = null;
			try {
				RecordStore.deleteRecordStore("op");
			} catch (Exception ex3) {
			}
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex4) {
			}
		}
		initSaveArrays();
		try {

			for (int i = 0; i < GameCanvas.saveFlags.length; ++i) {
				GameCanvas.saveFlags[i] = in.readByte();
			}
			GameCanvas.langIndex = in.readByte();
			GameCanvas.startTime = in.readLong();
			GameCanvas.seedTime = in.readInt();
			GameCanvas.seed = in.readInt();
			this.readNames(in);
			for (int i = 0; i < 5; ++i) {
				GameCanvas.highScores[i] = in.readInt();
				GameCanvas.highScoreFlags[i] = in.readByte();
				GameCanvas.highScoreExtras[i] = in.readByte();
			}
		} catch (Exception ex5) {
			initSaveArrays();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex6) {
			}
		}
		return flag;
	}

	/**
	 * Reads saveIndex, three UTF names, then three blobs, each with a 2-byte length; a zero length
	 * gives an empty array.
	 */
	private void readNames(final DataInputStream in) throws IOException {
		this.saveIndex = in.readByte();
		for (int i = 0; i < 3; ++i) {
			this.playerNames[i] = in.readUTF();
		}
		for (int i = 0; i < 3; ++i) {
			final short count = in.readShort();
			final byte[] buf = new byte[count];
			if (count > 0) {
				in.readFully(buf);
			}
			this.saveBlobs[i] = buf;
		}
	}

	/**
	 * Null or empty names are written as "" and null blobs as the byte -1, so readNames always
	 * finds three entries of each.
	 */
	private void writeNames(final DataOutputStream out) throws IOException {
		out.writeByte(this.saveIndex);
		for (int i = 0; i < 3; ++i) {
			final String str;
			if ((str = this.playerNames[i]) != null && str.length() > 0) {
				out.writeUTF(str);
			} else {
				out.writeUTF("");
			}
		}
		for (int i = 0; i < 3; ++i) {
			byte[] src;
			if ((src = this.saveBlobs[i]) == null) {
				(src = new byte[1])[0] = -1;
			}
			out.writeShort(src.length);
			out.write(src);
		}
	}

	/**
	 * Indices 0 to 2 are slots; an empty slot name is replaced and stored as prefix plus number,
	 * so slot 1 becomes "RACER2". Indices 3 and above return fixed names.
	 */
	protected final String getPlayerName(final int index) {
		if (index >= 3) {
			if (index == 3) {
				return "Greg";
			}
			return "Cindy";
		} else {
			String str;
			if ((str = this.playerNames[index]) == null
					|| str.length() == 0) {
				str = new StringBuffer().append(GameCanvas.playerNamePrefix)
						.append(index + 1).toString();
				this.playerNames[index] = str;
			}
			return str;
		}
	}

	protected void loadProfile() {
	}

	/**
	 * serviceRepaints blocks until paint has run, so each loop frame is drawn before the loop
	 * continues.
	 */
	public final void requestRepaint() {
		paintSkip = false;
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Form-style encoding: a space becomes '+', letters, digits and '-', '_', '.' stay as they
	 * are, and any other character becomes '%' plus its code in upper-case hex, so '/' becomes
	 * "%2F" and '&' becomes "%26".
	 */
	private static String urlEncode(final String str) {
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < str.length(); ++i) {
			final char ch;
			if ((ch = str.charAt(i)) == ' ') {
				buffer.append("+");
			} else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= 'a' && ch <= 'z')) {
				buffer.append(ch);
			} else if (ch == '-' || ch == '_' || ch == '.') {
				buffer.append(ch);
			} else {
				buffer.append("%");
				buffer.append(Integer.toHexString(ch).toUpperCase());
			}
		}
		return buffer.toString();
	}

}
