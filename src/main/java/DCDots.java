import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state machine: input and update request a state through pendingState, and update applies it
 * before the next frame's logic so a transition never happens mid-frame.
 */
public class DCDots extends GameState {
	// constants
	private static final int UPDATE_RATE = 30;
	private static final int IDLE_TIME = 5000;
	private static final int STAGE_NEW_GAME = 40;
	// states
	private static final int STATE_SPLASH = 0;
	private static final int STATE_TITLE = 1;
	private static final int STATE_DEMO = 2;
	private static final int STATE_BOARD = 3;
	private static final int STATE_MAIN_MENU_LOAD = 4;
	private static final int STATE_SCREEN = 5;
	private static final int STATE_GAME_MENU = 9;
	private static final int STATE_GAME_MENU_LOAD = 10;
	private static final int STATE_INTRO = 12;
	private static final int STATE_OVERLAY = 56;
	private static final int STATE_NONE = -1;
	// data
	private static int pendingState = STATE_NONE;
	private static int state;
	private static Menu[] screens;
	private static int pendingScreen;
	private static int currentScreen;
	private static boolean exitRequested;
	private static Image splashImage;
	private static int idleTimer;
	private static GameBase game;
	public static MenuScreen board;
	private static int stage;
	private static Menu introScreen;
	private static boolean resetRequested;
	public static boolean gameLoaded;
	public static boolean loaded;
	public static boolean hasSave;
	public static boolean hasSound;
	private static Overlay overlay;
	private static boolean menuPending;
	private static int frameAccumulator;
	public static int frameTime, commandDelay;
	public static int lastState = STATE_NONE;
	private static boolean paintingDone = false;
	private static boolean introShown;
	private static int overlayNext = -1;
	private static int overlayScreen = -1;
	private static int overlayBoardScreen = 106;
	private static boolean returnToBoard;
	private static String messageText;
	// The world map's state, read by MenuScreen, Creature and Stage; kept in the "data" record.
	public static Stage world;
	public static Creature player;
	public static boolean onlineEnabled, shareEnabled, storeEnabled, portalMode, needsLogin;
	public static int gameMode = 1;
	public static boolean hasNews, showNews;
	public static String newsText, newsButton, newsUrl;
	// The trophy table, Integer id -> Vector { String name, Integer icon index }.
	public static Hashtable tags = new Hashtable();
	public static Image[][] itemIcons;
	public static Sprite starFull, starEmpty, barBack, barFront;
	public static int barWidth;
	public static Image logo;
	public static int language;
	public static String savedName;
	public static boolean profileChanged, scoreChanged, completed;
	public static boolean redrawWorld = true;
	public static int visitCount;
	public static boolean syncMode, shareLabel;
	public static int accountState;
	public static String accountCode = "";
	// The online request in progress (states 6 to 8): the board's request code, the request,
	// its panel whose soft keys are shown, and the leaderboard ids by row from the last list.
	// onlineStatus: 0 no request done yet, 1 the first request failed, 2 it succeeded;
	// onlineError marks an online problem; cancelRequested asks the running request to cancel.
	public static int onlineStatus;
	public static boolean onlineError, cancelRequested;
	static int requestCode;
	static ServerRequest request;
	private static Menu requestPanel;
	private static Hashtable boardIds;

	public static int getAccountState() {
		return accountState;
	}

	public static String getAccountCode() {
		return accountCode;
	}

	public static void openUrl(String url) {
		try {
			Browser.midlet().platformRequest(url);
		} catch (Exception e) {
		}
	}

	public static void tick() {
	}

	public final Menu newScreen() {
		return new Menu();
	}

	public final void onKey(int key, int type) {
		// Keys arriving while a transition is queued are dropped, so they cannot act on a state
		// that is about to be replaced.
		if (pendingState != STATE_NONE)
			return;
		// The request's panel answers its own commands: 11 cancels while it runs, 1 closes its
		// message.
		if (request != null) {
			request.handleKey(key, type);
			if (type == 3 && key == 11 && !request.done)
				cancelRequested = true;
			else if (type == 3 && key == 1 && request.done && request.state != 0)
				closeRequest(1001);
			return;
		}
		switch (state) {
		case STATE_SPLASH:
		case STATE_GAME_MENU_LOAD:
		case STATE_MAIN_MENU_LOAD:
		case 58:
		case 6:
		case 7:
		case 8:
			return;
		}
		Device.registerKey(key);
		// For type 3, commandDelay works as a debounce: a second type 3 key is ignored until update
		// has counted the 300 back down past zero.
		if (type == 3) {
			if (commandDelay > 0)
				return;
			commandDelay = 300;
		}
		if (type == 3) {
			try {
				Device.checkKey(key);
			} catch (Exception e) {
				return;
			}
		}
		switch (state) {
		case STATE_TITLE:
		case STATE_DEMO:
			// Only type 0 restarts the idle countdown; every key type still runs updateIdle.
			if (type == 0)
				idleTimer = IDLE_TIME;
			updateIdle();
			return;
		case STATE_BOARD:
			if (board != null) {
				board.onKeyEvent(type, key);
				return;
			}
			break;
		case STATE_SCREEN:
		case 13:
		case 14:
		case 15:
		case 19:
		case 57:
			screens[currentScreen].handleKey(key, type);
			return;
		case STATE_GAME_MENU:
			if (game != null) {
				game.onKey(type, key);
				return;
			}
			break;
		case STATE_INTRO:
			Intro.handleKey(key, type);
			break;
		case STATE_OVERLAY:
			overlay.handleKey(key, type);
			return;
		}
	}

	public final void onCommand(int command) {
		if (command == 0) {
			onKey(0, 1);
			if (overlay != null)
				overlay.show(6);
			loaded = false;
			if (state == STATE_INTRO) {
				board.nextScreen = -1;
				lastState = state;
				returnToBoard = true;
				setPendingState(STATE_BOARD);
			} else if (state == STATE_GAME_MENU) {
				game.onPause(true);
			}
			if (state == STATE_BOARD || state == STATE_INTRO)
				board.suspend();
		} else if (command == 1) {
			if (overlay != null)
				overlay.show(7);
			Menu.goBack();
		} else if (command == 5) {
			setPendingState(STATE_OVERLAY);
		}
	}

	public static final void setExitRequested(boolean exit) {
		// This always sets the flag to true; the argument changes nothing.
		if (exit || !exitRequested)
			exitRequested = true;
	}

	public static final void setPendingState(int stateID) {
		pendingState = stateID;
	}

	private static final void setPendingScreen(int screenID) {
		pendingScreen = screenID;
	}

	private static final void switchScreen() {
		// The pending screen waits until state is STATE_SCREEN or lastState has been set, so an
		// early request survives until then.
		if (pendingScreen == -1 || (state != STATE_SCREEN && lastState == STATE_NONE))
			return;
		currentScreen = pendingScreen;
		screens[currentScreen].activate();
		pendingScreen = -1;
	}

	private static final void applyPendingState() {
		// Entering any state from 20 to 43 stops all audio before the state-specific setup below.
		if (pendingState >= 20 && pendingState <= 43)
			Device.stopAll();
		switch (pendingState) {
		case STATE_DEMO:
		case 13:
		case 14:
		case 15:
		case 19:
		case 57:
			// These states play the sound, then fall through to the title reset of idle timer,
			// frame timer and soft keys.
			Device.playSound(65536, 1);
			// fall through
		case STATE_TITLE:
			idleTimer = 0;
			getInstance().resetTimer();
			Device.clearSoftKeys();
			break;
		case STATE_BOARD:
			// Back from the dominoes to the loaded world map: the world map's text is in force again.
			if (state == STATE_GAME_MENU || state == 58)
				Device.clearCache();
			if (state == STATE_GAME_MENU && board.currentScreen == 85) {
				Device.clearSoftKeys();
				Device.setSoftKey(0, 0);
				Device.setSoftKey(5, 0);
			} else if (state == 11) {
				Device.clearSoftKeys();
				if (board.nextScreen != 68)
					board.nextScreen = 1001;
			} else if (state == STATE_INTRO || state == STATE_GAME_MENU
					|| state == 19) {
				Device.clearSoftKeys();
				if (lastState == STATE_INTRO)
					Device.setSoftKey(15, 0);
				else {
					Device.setSoftKey(0, 0);
					Device.setSoftKey(6, 0);
				}
			}
			// A return to the board marked by returnToBoard keeps the current music instead of
			// starting a new random track; the flag is used once and cleared.
			if (state != 17 && !returnToBoard) {
				MenuScreen.playRandomTrack();
			}
			if (returnToBoard)
				returnToBoard = false;
			redrawWorld = true;
			break;
		case STATE_MAIN_MENU_LOAD:
			Device.stopAll();
			Device.clearCache();
			splashImage = null;
			loaded = false;
			stage = 0;
			Device.clearSoftKeys();
			break;
		case 6:
		case 7:
		case 8:
			Device.clearSoftKeys();
			loaded = false;
			stage = STAGE_NEW_GAME;
			break;
		case STATE_GAME_MENU:
			if (game.state == 2)
				game.resume();
			else if (game.state == 4)
				game.start();
			break;
		case STATE_GAME_MENU_LOAD:
			loaded = false;
			Device.stopAll();
			Device.clearCache();
			Device.prepareResources();
			stage = 0;
			Device.clearSoftKeys();
			if (game.isLoaded() && gameLoaded) {
				game.resume();
				// A game that is already loaded skips the loading steps: pendingState is
				// overwritten here, so the assignment below moves straight to the game menu.
				pendingState = STATE_GAME_MENU;
			}
			break;
		case STATE_INTRO:
			Device.clearSoftKeys();
			Device.stopAll();
			Intro.start();
			break;
		default:
			break;
		}
		// The new state is committed only after its setup has run.
		state = pendingState;
		pendingState = STATE_NONE;
	}

	// /////////////////////////////////////////////////////////
	// update
	// /////////////////////////////////////////////////////////
	public final void update(int dt) {
		if (hasSave && state != STATE_GAME_MENU
				&& (game == null || game.state != 4))
			GameState.refresh();
		boolean handled = true;
		if (pendingState != STATE_NONE)
			applyPendingState();
		switchScreen();
		frameTime = dt;
		// Outside the menu and loading states, logic runs only once UPDATE_RATE ms have built up,
		// and a step is capped at 125 ms so a long stall cannot make a huge jump.
		if (state != STATE_GAME_MENU
				&& state != STATE_MAIN_MENU_LOAD
				&& state != STATE_GAME_MENU_LOAD
				&& (state != STATE_BOARD || board.currentScreen >= 1000)) {
			frameAccumulator += dt;
			if (frameAccumulator < UPDATE_RATE)
				return;
			dt = frameAccumulator;
			frameAccumulator = 0;
			if (dt > 125)
				dt = 125;
		}
		if (commandDelay > 0)
			commandDelay -= dt;
		switch (state) {
		case STATE_SPLASH: {
			// loaded is set by paint, so each splash loading step waits for a frame to be drawn
			// first; one step runs per update.
			if (!loaded)
				break;
			// Splash loading runs stage 0 to 9 in order; stage 7 does nothing and any later stage
			// only falls back to the title.
			if (stage == 0) {
				if (Device.getSetting(10) != null)
					hasSave = true;
				hasSound = Device.getSetting(5) != null;
			} else if (stage == 1) {
				splashImage = Device.loadImage(196610);
				loadText();
			} else if (stage == 2) {
				try {
					MenuScreen.menuFont = MenuScreen.textFont = new TextFont(Device.getFont(
							Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				} catch (IOException e) {
				}
			} else if (stage == 3) {
				defineSoftKeys();
			} else if (stage == 4) {
				screens = new Menu[2];
				buildScreens();
			} else if (stage == 5) {
				try {
					Sprite.load();
				} catch (IOException e) {
				}
			} else if (stage == 6) {
				game = GameBase.getInstance();
			} else if (stage != 7) {
				if (stage == 8) {
					overlay = Device.createOverlay();
				} else if (stage == 9) {
					buildIntro();
					// When the overlay shows, the menu screen is opened after it through
					// overlayNext and overlayScreen.
					if (overlay.show(2)) {
						overlayScreen = 1;
						overlayNext = STATE_SCREEN;
						setPendingState(STATE_OVERLAY);
					} else {
						setPendingState(STATE_SCREEN);
						setPendingScreen(1);
					}
				} else {
					setPendingState(STATE_TITLE);
				}
			}
			stage++;
			break;
		}
		case STATE_TITLE:
		case STATE_DEMO:
		case 44: {
			updateIdle();
			break;
		}
		case STATE_MAIN_MENU_LOAD: {
			// Until paint has drawn a frame, the stage is held at 10, the first step of this
			// loading sequence.
			if (!loaded) {
				stage = 10;
				return;
			}
			if (stage == 10) {
				if (screens[1] != null) {
					screens[1].dispose();
					screens[1] = null;
				}
				if (menuPending) {
					saveData();
					if (game != null)
						game.clear();
					menuPending = false;
				}
				if (board == null)
					board = new MenuScreen();
				Menu.setTitleFont(Device.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				Menu.setTextFont(Device.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				stage++;
			} else if (stage == 11) {
				if (resetRequested) {
					resetRequested = false;
					Device.saveRecord("data", null);
					game = GameBase.getInstance();
					// The dominoes start again as on a first run; their rank list is rebuilt in
					// their own text and under the new player's name.
					player = new Creature();
					Device.prepareResources();
					((LevelScreen) game).resetProgress();
					Device.clearCache();
					game.saveData = null;
					game.settingsData = null;
					try {
						game.save();
					} catch (Exception e) {
					}
					Device.saveRecord("GAME_SAVE", null);
					Device.saveRecord("GAME_SETS", null);
				}
				loadSave();
				stage++;
			} else if (stage == 12) {
				// Without sound, stages 13 to 19 are skipped and loading jumps to the board steps
				// at 20.
				if (!hasSound)
					stage = 20;
				else
					stage++;
			} else if (stage >= 13 && stage < 20) {
				if (hasSound && !introShown)
					Intro.load(stage - 13);
				stage++;
			} else {
				introShown = true;
				// board.loadStep returns the next step index counted from 20, so stage - 20 is the
				// board's own step counter.
				stage = 20 + board.loadStep(stage - 20);
			}
			// Loading ends once the board steps reach getSpriteCount.
			if (stage - 20 >= MenuScreen.getSpriteCount()) {
				Device.finishLoading();
				resetTimer();
				setPendingState(STATE_BOARD);
			}
			break;
		}
		case STATE_SCREEN:
		case 11: {
			updateCurrentScreen();
			break;
		}
		case 6:
		case 7:
		case 8: {
			if (requestCode != 0) {
				updateRequest(dt);
				break;
			}
			if (!loaded)
				break;
			// The first pass clears the game and sets stage to 100; the next pass moves to the
			// board.
			if (stage < 50) {
				if (game != null)
					game.clear();
				stage = 100;
			} else {
				setPendingState(STATE_BOARD);
			}
			break;
		}
		case STATE_GAME_MENU:
		case 58: {
			int result = game.tick(frameTime);
			if (result == 1) {
				Device.clearSoftKeys();
				game.hide();
				game.dispose();
				if (board != null) {
					setPendingState(STATE_BOARD);
				} else {
					menuPending = true;
					setPendingState(STATE_MAIN_MENU_LOAD);
				}
			} else if (result == 2) {
				if (board != null) {
					board.releaseSprites();
					board = null;
				}
				Sprite.unload();
				stage = 0;
				setPendingState(STATE_GAME_MENU_LOAD);
			} else if (result == 4) {
				stage = 0;
				setExitRequested(false);
				// exitRequested is cleared right after being set, so result 4 leaves it false.
				exitRequested = false;
				setPendingState(STATE_GAME_MENU_LOAD);
			} else if (result == 3) {
				setPendingState(STATE_GAME_MENU_LOAD);
			} else if (result == 5) {
				returnToBoard = true;
				setPendingState(STATE_BOARD);
			}
			break;
		}
		case STATE_GAME_MENU_LOAD: {
			if (!loaded)
				break;
			if (stage == 0) {
				game.clear();
				saveData();
			}
			game.loadStep(stage);
			stage++;
			// One game load step runs per update; the game menu opens once stage reaches
			// getLoadStepCount.
			if (stage >= game.getLoadStepCount()) {
				Device.finishLoading();
				gameLoaded = true;
				resetTimer();
				setPendingState(STATE_GAME_MENU);
			}
			break;
		}
		case STATE_INTRO: {
			int result = Intro.update(frameTime);
			if (result != 0) {
				if (result == 1 || result == 2) {
					setPendingState(STATE_BOARD);
				} else if (result == 3) {
					quitRequested = true;
				}
			}
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 57:
		case 59:
		case 60:
			break;
		case STATE_OVERLAY: {
			int r = overlay.update(frameTime);
			if (r != 0) {
				setPendingState(overlayNext);
				if (overlayNext == STATE_SCREEN)
					setPendingScreen(overlayScreen);
				else if (overlayNext == STATE_BOARD) {
					board.nextScreen = overlayBoardScreen;
					MenuScreen.playRandomTrack();
				}

			}
			break;
		}
		default:
			// Only states with no case here go on to updateBoard, which acts only in
			// STATE_BOARD.
			handled = false;
		}
		if (!handled)
			updateBoard(dt);
	}

	public static boolean updateBoard(int dt) {
		int next;
		switch (state) {
		case STATE_BOARD:
			// The board's result code picks the next state; results not listed leave the state
			// unchanged.
			switch ((next = board.update(dt))) {
			case 1:
			case 15:
			case 18:
			case 19:
			case 23:
				game = GameBase.getInstance();
				// When the overlay shows, the game is opened after it through overlayNext;
				// otherwise it opens directly.
				if (overlay.show(3)) {
					setPendingState(STATE_OVERLAY);
					if (gameLoaded) {
						Device.stopAll();
						overlayNext = STATE_GAME_MENU;
						overlayBoardScreen = 106;
					} else {
						overlayNext = STATE_GAME_MENU_LOAD;
						overlayBoardScreen = 106;
					}
				} else {
					if (gameLoaded) {
						Device.stopAll();
						setPendingState(STATE_GAME_MENU);
					} else {
						setPendingState(STATE_GAME_MENU_LOAD);
					}
				}
				break;
			case 2:
			case 3:
				setPendingState(STATE_INTRO);
				break;
			case 4:
			case 22:
				resetRequested = true;
				board.reset();
				setPendingState(STATE_MAIN_MENU_LOAD);
				break;
			case 5:
			case 6:
			case 8:
				saveData();
				// fall through: these are requests too
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 16:
			case 20:
			case 21:
				requestCode = next;
				setPendingState(7);
				break;
			case 26:
			case 27:
			case 30:
			case 31:
				Device.stopAll();
				overlayNext = STATE_BOARD;
				overlayBoardScreen = 1001;
				overlay.show(4);
				setPendingState(STATE_OVERLAY);
				break;
			}
			break;
		default:
			return false;
		}
		return true;
	}

	private static final void updateIdle() {
		idleTimer += getInstance().getFrameTime();
		if (state == STATE_TITLE) {
			if (idleTimer >= IDLE_TIME) {
				setPendingState(STATE_DEMO);
				idleTimer = 0;
			}
		} else if (idleTimer >= IDLE_TIME) {
			stage = 0;
			setPendingState(STATE_MAIN_MENU_LOAD);
		}
	}

	private static final void updateCurrentScreen() {
		int[] result = screens[currentScreen].update(getInstance().getFrameTime());
		// Only a result whose first entry is 0 is acted on; on screen 1 the second entry 2 turns
		// sound on with mode 3 and any other value turns it off with mode 0.
		if (result != null && result[0] == 0) {
			int controls = result[1];
			if (currentScreen == 1) {
				if (controls == 2) {
					if (Device.getSoundMode() == 0) {
						Device.setSoundMode(3);
						Device.applySoundMode(3);
					}
				} else {
					if (Device.getSoundMode() != 0) {
						Device.setSoundMode(0);
						Device.applySoundMode(0);
					}
				}
				setPendingState(STATE_TITLE);
			}
		}
	}

	public final void paint(Graphics g) {
		// Nothing is drawn while a transition is queued, so a half-changed state is never painted.
		if (pendingState != STATE_NONE)
			return;
		switch (state) {
		case STATE_SPLASH:
			drawProgress(g, stage * 10, true);
			return;
		case STATE_TITLE:
		case STATE_DEMO:
			drawMessage(g);
			break;
		case STATE_BOARD:
			board.paint(g);
			return;
		case STATE_MAIN_MENU_LOAD:
			if (MenuScreen.getSpriteCount() > 0) {
				// Progress covers the 20 fixed steps plus the board steps, e.g. stage 25 of 20 +
				// 30 steps is drawn as 25 * 100 / 50 = 50%.
				drawProgress(g, stage * 100
						/ (MenuScreen.getSpriteCount() + 20), false);
			}
			// Marking loaded here lets the next loading step in update run.
			loaded = true;
			return;
		case STATE_SCREEN:
		case 11:
			g.setColor(16777215);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			if (screens[currentScreen] != null) {
				screens[currentScreen].paint(g, 0, 0);
				return;
			}
			break;
		case 6:
		case 7:
		case 8:
			if (request != null) {
				board.paintWorld(g, true);
				request.paint(g);
				return;
			}
			drawProgress(g, stage, false);
			return;
		case STATE_GAME_MENU:
			if (game != null) {
				if (board != null && game.state == 5)
					board.paintWorld(g, true);
				game.render(g);
				return;
			}
			break;
		case STATE_GAME_MENU_LOAD:
			if (game.getLoadStepCount() > 0) {
				drawProgress(g, stage * 100 / game.getLoadStepCount(), false);
			}
			loaded = true;
			return;
		case STATE_INTRO:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 57:
			board.paintWorld(g, true);
			Intro.paint(g);
			return;
		case STATE_OVERLAY:
			g.setColor(16777215);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			overlay.paint(g);
			return;
		case 58:
			drawProgress(g, stage, false);
			return;
		default:
			break;
		}
	}

	private static final void drawMessage(Graphics g) {
		int height = Device.getHeight();
		int width = Device.getWidth();
		int C = width >> 1;
		if (state == STATE_TITLE) {
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
			g.drawImage(splashImage, C, height >> 1, Graphics.VCENTER
					| Graphics.HCENTER);
			return;
		}
		Menu.fillGradient(g, 0, 0, width, height,
				12285730, 10699793, 4);

		int h = g.getFont().getHeight() + 2;
		String[] text = Menu.wrapText(messageText, g
				.getFont(), width - 4);
		// Text is centred vertically, e.g. a height of 200 with 3 lines of 14 gives y = (200 - 42)
		// >> 1 = 79.
		int y = (height - text.length * h) >> 1;
		for (int j = 0; j < text.length; j++, y += h) {
			g.setColor(0);
			g.drawString(text[j], C, y, Graphics.HCENTER
					| Graphics.TOP);

			// The white text is drawn one pixel up and left of the black copy, so the black shows
			// as a shadow.
			g.setColor(16777215);
			g.drawString(text[j], C - 1, y - 1, Graphics.HCENTER
					| Graphics.TOP);

		}
	}

	private static final void defineSoftKeys() {
		Device.defineSoftKey(0, 2, null, 0);
		Device.defineSoftKey(1, 3, null, 0);
		Device.defineSoftKey(2, 4, null, 0);
		Device.defineSoftKey(3, 5, null, 1);
		Device.defineSoftKey(4, 6, null, 1);
		Device.defineSoftKey(5, 7, null, 2);
		Device.defineSoftKey(6, 8, null, 3);
		Device.defineSoftKey(7, 9, null, 2);
		Device.defineSoftKey(8, 10, null, 4);
		logo = Device.loadImage(196611);
		Device.defineSoftKey(9, 11, null, 2);
		Device.defineSoftKey(10, 12, null, 2);
		Device.defineSoftKey(11, 13, null, 2);
		Device.defineSoftKey(12, 14, null, 0);
		Device.defineSoftKey(13, 15, null, 2);
		Device.defineSoftKey(15, 17, null, 0);
		Device.defineSoftKey(14, 18, null, 0);
		if (hasSound || hasSave)
			Device.defineSoftKey(20, 20, null, 0);
		Device.defineSoftKey(19, 16, null, 0);
		// The world map's widgets also show 28 (right/wrong: the result), 29 (status: send progress)
		// and 30 (account: validate).
		Device.defineSoftKey(28, 23, null, 0);
		Device.defineSoftKey(29, 19, null, 0);
		Device.defineSoftKey(30, 21, null, 0);
	}

	private static final void loadText() {
		messageText = Device.getText(58);
	}

	private static final void buildScreens() {
		Menu screen = new Menu();
		screen.init(1, 2, 3);
		screen.setSoftkey(2, 0);
		screen.setSoftkey(7, 1);
		screen.setItem(0, 1, null, new Image[] { Device.loadImage(196613) }, -1);
		screen.setItem(1, 1, Device.getText(42), null, -1);
		screen.selectedIndex = 0;
		screen.setSize(Device.getWidth(), Device.getHeight());
		screens[1] = screen;
	}

	/**
	 * Drives the request of requestCode over the map: starts it, shows its loading panel and then
	 * its message, and on success hands the reply on and opens the result screen. A code that asks
	 * for no request leaves state 7 to its progress bar.
	 */
	static void updateRequest(int dt) {
		if (request == null) {
			if ((request = buildRequest(requestCode)) == null) {
				saveData();
				requestCode = 0;
				return;
			}
			if (request.connect() == 0)
				new Thread(request).start();
			else
				request.done = true;
		}
		Menu panel = request.state < 3 ? request.loadingScreen : request.messageScreen;
		if (panel != requestPanel)
			(requestPanel = panel).show();
		request.update(dt);
		if (request.done && request.state == 0)
			closeRequest(acceptReply(requestCode, request.getResult()));
	}

	private static void closeRequest(int screen) {
		// Code 17 keeps the board on the screen it came from.
		if (requestCode != 17)
			board.nextScreen = screen;
		request = null;
		requestPanel = null;
		requestCode = 0;
		Device.clearSoftKeys();
		setPendingState(STATE_BOARD);
	}

	/**
	 * The endpoint chain and params of a board request code (indexes of ServerRequest.endpoints);
	 * null when the code asks for none. The keys are the ones the cafe server reads.
	 */
	private static ServerRequest buildRequest(int code) {
		String[] args = board.pendingArgs;
		Hashtable params = new Hashtable();
		ServerRequest r = new ServerRequest();
		switch (code) {
		case 5:
			putAvatar(params);
			r.queueEndpoint(7, params);
			r.queueEndpoint(8, null);
			r.queueEndpoint(6, null);
			break;
		case 6:
			params.put("name", player.name == null ? "" : player.name);
			putAvatar(params);
			r.queueEndpoint(0, params);
			r.queueEndpoint(5, null);
			r.queueEndpoint(8, null);
			// The player opens a cafe, named on the first-time screen or else after the player.
			if (MenuScreen.newCafeName != null && MenuScreen.newCafeName.length() > 0)
				params.put("cafe", MenuScreen.newCafeName);
			r.queueEndpoint(9, null);
			r.queueEndpoint(6, null);
			break;
		case 7:
			params.put("name", args[0]);
			params.put("code", args[1]);
			r.queueEndpoint(1, params);
			r.queueEndpoint(3, null);
			r.queueEndpoint(6, null);
			r.queueEndpoint(12, null);
			r.queueEndpoint(11, null);
			break;
		case 8:
			// Join a cafe by the code its members share.
			params.put("cafe", args[0]);
			r.queueEndpoint(10, params);
			r.queueEndpoint(6, null);
			break;
		case 9:
			// Open a cafe under the name chosen on screens 67/89.
			params.put("cafe", args[0]);
			r.queueEndpoint(9, params);
			r.queueEndpoint(6, null);
			break;
		case 10:
			r.queueEndpoint(9, null);
			r.queueEndpoint(6, null);
			break;
		case 11:
			params.put("phone", args[0]);
			r.queueEndpoint(2, params);
			break;
		case 12:
			r.queueEndpoint(13, null);
			break;
		case 13:
			params.put("board", boardIds.get(args[0]));
			r.queueEndpoint(14, params);
			break;
		case 14:
			params.put("name", args[0]);
			params.put("code", args[1]);
			r.queueEndpoint(15, params);
			break;
		case 16:
			r.queueEndpoint(16, null);
			break;
		case 17:
			r.queueEndpoint(17, null);
			r.queueEndpoint(6, null);
			break;
		default:
			return null;
		}
		return r;
	}

	/**
	 * Sends the player's avatar and tags, and the points not yet reported: they move to the
	 * reserve, which absorb settles against the score the server answers.
	 */
	private static void putAvatar(Hashtable params) {
		Hashtable avatar = new Hashtable();
		Vector tagList = new Vector();
		player.toMap(avatar, true);
		player.collectTags(tagList);
		player.reserve = player.getPlayTotal();
		player.experience = 0;
		params.put("avatar", avatar);
		params.put("tags", tagList);
		params.put("pts", new Integer(player.reserve));
	}

	/**
	 * Hands a successful reply to the account, the player, the cafe and the board, keeps them in
	 * the "data" record, and answers the board screen that shows the result.
	 */
	private static int acceptReply(int code, Hashtable reply) {
		Object value;
		if ((value = reply.get("aid")) != null) {
			Network.accountId = ((Integer) value).intValue();
			Settings.accountId = value.toString();
			player.name = (String) reply.get("name");
			accountCode = (String) reply.get("code");
			needsLogin = false;
			// An account is online: the board offers the cafe items, not the register item.
			gameMode = 0;
		}
		if ((value = reply.get("state")) != null)
			accountState = ((Integer) value).intValue();
		if ((value = reply.get("avatar")) != null) {
			// A sync keeps the player's own avatar and takes the score; a login takes it all.
			if (code == 5 || code == 6) {
				Creature sent = new Creature();
				sent.restore((Hashtable) value, null, false);
				player.absorb(sent);
			} else {
				player.restore((Hashtable) value, (Vector) reply.get("tags"), true);
				player.reset(true);
			}
		}
		if ((value = reply.get("trophies")) != null && !((Hashtable) value).isEmpty())
			tags = (Hashtable) value;
		if ((value = reply.get("cafes")) != null) {
			board.itemNames = ((String[][]) value)[0];
			board.itemDescriptions = ((String[][]) value)[1];
		}
		if ((value = reply.get("cafe")) != null)
			joinCafe((Hashtable) value);
		saveData();
		// The board's screens are built for the account and the cafe, so they are built again.
		if (reply.get("aid") != null || reply.get("cafe") != null)
			board.buildScreens(-1);
		switch (code) {
		case 5:
			return 100;
		case 11:
			return 94;
		case 12:
			boardIds = (Hashtable) reply.get("order");
			board.buildBoardList((Hashtable) reply.get("boards"), boardIds);
			return 91;
		case 13:
			board.buildTableScreen((Hashtable) reply.get("board"), (String) boardIds.get(board.pendingArgs[0]));
			return 92;
		case 14:
		case 16:
			return accountState == 3 ? 95 : 98;
		}
		return 1001;
	}

	/** The player's cafe from the server: its name, code, score and the other members. */
	private static void joinCafe(Hashtable cafe) {
		String code = (String) cafe.get("code");
		// Joining another cafe shows the welcome screen once.
		world.showWelcome = !world.registered || !code.equals(world.cafeCode);
		world.registered = true;
		world.ownerName = (String) cafe.get("name");
		world.cafeCode = code;
		world.score = ((Integer) cafe.get("score")).intValue();
		Vector members = (Vector) cafe.get("members");
		world.setCreatureCount(members.size() + 1);
		for (int i = 0; i < members.size(); i++) {
			Hashtable member = (Hashtable) members.elementAt(i);
			Creature c = world.getCreature(i + 1);
			c.name = (String) member.get("name");
			c.restore((Hashtable) member.get("avatar"), (Vector) member.get("tags"), true);
		}
		world.save();
	}

	private static boolean loadSave() {
		byte[] data;
		player = new Creature();
		world = new Stage();
		onlineEnabled = Device.getSetting(13) != null;
		shareEnabled = onlineEnabled;
		storeEnabled = hasSave;
		if ((data = Device.loadRecord("data")) != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			try {
				language = in.readInt();
				visitCount = in.readInt();
				gameMode = in.readInt();
				completed = in.readBoolean();
				accountState = in.readInt();
				accountCode = in.readUTF();
				player.load(in);
				player.lastDay = in.readInt();
				world.load(in);
				Network.accountId = in.readInt();
				Device.setLanguage(language);
				return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	public static final void saveData() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			out.writeInt(language);
			out.writeInt(visitCount);
			out.writeInt(gameMode);
			out.writeBoolean(completed);
			out.writeInt(accountState);
			out.writeUTF(accountCode);
			if (player.name == null)
				player.name = "";
			player.save(out);
			out.writeInt(player.lastDay);
			world.save(out);
			out.writeInt(Network.accountId);
		} catch (IOException e) {
		}
		Device.saveRecord("data", baos.toByteArray());
	}

	public static void drawProgress(Graphics g, int val, boolean skipInfo) {
		Device.clearSoftKeys();
		// val is capped at 100 so the bar stays inside its frame; splash progress is stage * 10,
		// which can pass 100.
		if (val > 100)
			val = 100;
		// The bar is 3/5 of the screen width and centred, e.g. a width of 240 gives a 144 px bar
		// at x 48.
		int width = Device.getWidth() * 3 / 5;
		int x = (Device.getWidth() - width) >> 1;
		int col = skipInfo ? 0 : 5578241;
		// The background and frame are drawn only before loaded is set; later calls just add the
		// fill over the last frame.
		if (!loaded) {
			if (skipInfo) {
				g.setColor(16777215);
				g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			} else {
				Menu.fillGradient(
						g,
						0,
						0,
						Device.getWidth(),
						Device.getHeight(),
						12285730, 10699793, 4);

			}
			g.setColor(col);
			g.drawRect(x, (Device.getHeight() - 8) >> 1, width, 8);
		}
		g.setColor(col);
		g
				.fillRect(x + 2, ((Device.getHeight() - 8) >> 1) + 2, (width - 4)
						* val / 100, 5);
		loaded = true;
	}

	private static void buildIntro() {
		introScreen = new Menu();
		introScreen.init(1, 1, 3);
		introScreen.setItem(0, 1, Device.getText(43), null, 0);
		// The intro text is laid out 1/16 narrower than the screen, e.g. a width of 240 becomes
		// 225.
		introScreen.setSize(Device.getWidth() - (Device.getWidth() >> 4), Device.getHeight());
		introScreen.fitText();
	}
}
