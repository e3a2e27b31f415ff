import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world map as DCDots drives it: the "data" record (saveData / loadSave), and MenuScreen's
 * load steps, keys and update over Stage and the player.
 */
public class WorldTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Emulator.start();
		DCDots.logo = Device.loadImage(196611);
		// the soft-key commands and their types, as DCDots defines them at start
		Method commands = DCDots.class.getDeclaredMethod("defineSoftKeys");
		commands.setAccessible(true);
		commands.invoke(null);
	}

	@Before
	public void player() {
		Device.clearCache();
		DCDots.player = new Creature();
		DCDots.player.reset(true);
		DCDots.player.name = "Ann";
		DCDots.world = new Stage();
		DCDots.world.introPending = false;
		DCDots.gameMode = 1;
		DCDots.onlineEnabled = false;
	}

	private static boolean loadSave() throws Exception {
		Method m = DCDots.class.getDeclaredMethod("loadSave");
		m.setAccessible(true);
		return ((Boolean) m.invoke(null)).booleanValue();
	}

	@Test
	public void playerAndWorldSurviveARestartAndTheResetWipesThem() throws Exception {
		DCDots.player.label = "Annie";
		DCDots.player.setSlot(2, 3);
		DCDots.world.registered = true;
		DCDots.world.ownerName = "Corner";
		DCDots.world.setCreatureCount(2);
		DCDots.world.getCreature(1).name = "Bob";
		DCDots.world.animate(10);
		DCDots.visitCount = 3;
		DCDots.saveData();
		DCDots.visitCount = 0;

		assertTrue(loadSave());
		assertTrue(DCDots.player.hasProfile());
		assertEquals("Ann", DCDots.player.name);
		assertEquals("Annie", DCDots.player.getLabel());
		assertEquals(3, DCDots.player.getSlot(2));
		assertTrue(DCDots.world.isRegistered());
		assertEquals("Corner", DCDots.world.ownerName);
		assertEquals("Bob", DCDots.world.getCreature(1).name);
		assertSame(DCDots.player, DCDots.world.getCreature(0));
		assertFalse(DCDots.world.introPending);
		assertEquals(3, DCDots.visitCount);

		// what the board's reset (results 4/22) does at the next load
		Device.saveRecord("data", null);
		assertFalse(loadSave());
		assertFalse(DCDots.player.hasProfile());
		assertFalse(DCDots.world.isRegistered());
	}

	/** Loads the board step by step, as DCDots' STATE_MAIN_MENU_LOAD does, and shows the map. */
	private static MenuScreen board() {
		MenuScreen board = new MenuScreen();
		for (int p = 0; p < MenuScreen.getSpriteCount();)
			p = board.loadStep(p);
		board.nextScreen = 1001;
		board.update(40);
		assertEquals(1001, board.currentScreen);
		return board;
	}

	private static void key(MenuScreen board, int type, int code) {
		board.onKeyEvent(type, code);
		for (int i = 0; i < 3; i++)
			board.update(40);
	}

	@Test
	public void focusMovesBetweenSpotsAndOpensTheirScreens() {
		MenuScreen board = board();
		key(board, 0, 54); // '6': spot 0 -> spot 4, the select screen
		key(board, 0, 53);
		assertEquals(85, board.currentScreen);
	}

	@Test
	public void answeringAMembersQuestionsAddsScore() throws Exception {
		DCDots.gameMode = 0;
		Vector trophy = new Vector();
		trophy.addElement("Cup");
		trophy.addElement(new Integer(0));
		DCDots.tags.put(new Integer(1), trophy); // the trophy table a cafe login brings
		DCDots.world.registered = true;
		DCDots.world.setCreatureCount(2);
		MenuScreen board = board();
		key(board, 0, 56); // '8': spot 1, the cafe members
		key(board, 0, 53);
		assertEquals(1002, board.currentScreen);
		key(board, 0, 54); // browse to member 1
		key(board, 0, 53);
		for (int i = 0; i < 100 && board.currentScreen != 0; i++)
			board.update(40);
		Field question = MenuScreen.class.getDeclaredField("questionIndex");
		question.setAccessible(true);
		int points = DCDots.player.getPoints();
		int right = 0;
		// screen 0 asks to start, 5 is the member's question, 3/4 right/wrong, 6 the player's own
		for (int n = 0; n < 40 && board.currentScreen != 2; n++) {
			int s = board.currentScreen;
			int command = s == 0 || s == 6 ? 2 : 12;
			if (s == 5) {
				int q = question.getInt(board);
				command = DCDots.world.getCreature(1).getAnswer(q) == 1 ? 2 : 7;
				right++;
			}
			key(board, 3, command);
			for (int i = 0; i < 50 && board.currentScreen == s && s >= 5; i++)
				board.update(40);
		}
		assertEquals(2, board.currentScreen);
		key(board, 3, 1);
		assertTrue(right > 0);
		assertEquals(right, DCDots.player.totalSteps);
		assertTrue(DCDots.player.getPoints() > points);
		assertTrue(DCDots.scoreChanged);

		// the map's Exit > Yes ends the game; the next start loads the points
		new DCDots();
		board.nextScreen = 1001;
		board.update(40);
		key(board, 3, 6);
		key(board, 3, 6);
		assertEquals(46, board.currentScreen);
		key(board, 3, 2);
		assertTrue(GameState.getInstance().quitRequested);
		points = DCDots.player.getPoints();
		assertTrue(loadSave());
		assertEquals(points, DCDots.player.getPoints());
	}
	@Test
	public void aNewPlayerChoosesALookAndANameThenDressesAndSeesTheStatus() {
		DCDots.player = new Creature();
		DCDots.onlineEnabled = true;
		MenuScreen board = board();
		key(board, 0, 50); // '2': spot 2, the wardrobe, asks for a player first
		key(board, 0, 53);
		assertEquals(36, board.currentScreen);
		key(board, 3, 1);
		key(board, 0, 53); // "Create a new player"
		assertEquals(16, board.currentScreen);
		key(board, 3, 4); // the left soft key changes the chosen row: a girl
		assertEquals(1, DCDots.player.type);
		key(board, 3, 10);
		assertEquals(90, board.currentScreen);
		key(board, 0, 53); // keypad 5 types a j
		key(board, 0, 'a');
		key(board, 0, 'n');
		key(board, 3, 1); // the left soft key saves the name
		assertTrue(DCDots.player.hasProfile());
		assertEquals("jan", DCDots.player.name);
		assertEquals(1, DCDots.player.type);

		board.nextScreen = 1001;
		board.update(40);
		key(board, 0, 53); // the wardrobe's first category
		assertEquals(11, board.currentScreen);
		int first = DCDots.player.getSlot(0);
		key(board, 0, 56);
		key(board, 3, 0); // selects the next row's item
		assertTrue(DCDots.player.getSlot(0) != first);
		key(board, 3, 10);
		assertEquals(1004, board.currentScreen);

		DCDots.onlineEnabled = false;
		board.nextScreen = 1001;
		board.update(40);
		key(board, 0, 52); // '4': spot 3, the status screen
		key(board, 0, 53);
		assertEquals(69, board.currentScreen);
	}

	@Test
	public void optionsToggleTheSoundAndHelpShowsItsPages() {
		Device.setSoundMode(0);
		MenuScreen board = board();
		key(board, 3, 6); // Exit on the map: the main menu
		assertEquals(74, board.currentScreen);
		key(board, 0, 56);
		key(board, 0, 56);
		key(board, 0, 53);
		assertEquals(78, board.currentScreen);
		key(board, 0, 53); // the sound row: on
		assertEquals(3, Device.getSoundMode());
		key(board, 3, 5);
		assertEquals(74, board.currentScreen);
		key(board, 0, 56);
		key(board, 0, 53); // the guide, and its first page
		assertEquals(75, board.currentScreen);
		key(board, 0, 53);
		assertEquals(26, board.currentScreen);
		key(board, 3, 5);
		key(board, 3, 5);
		key(board, 0, 56);
		key(board, 0, 53);
		assertEquals(17, board.currentScreen);
	}
}
