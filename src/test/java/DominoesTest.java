import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dominoes module as DCDots drives it: GameBase's load steps, tick and keys (onKey) reach
 * LevelScreen and its MenuController.
 */
public class DominoesTest
{
	@BeforeClass
	public static void emulator() throws Exception
	{
		Emulator.start();
		// What DCDots has set up before the module loads: the world controller's sizes, the
		// player, and the dominoes text.
		new MenuScreen();
		DCDots.player = new Creature();
		DCDots.world = new Stage();
		MenuScreen.sprites = new Sprite[232];
		Device.prepareResources();
	}

	/** Loads the menus step by step, as DCDots' STATE_GAME_MENU_LOAD does, and shows them. */
	static LevelScreen menus()
	{
		LevelScreen game = new LevelScreen();
		for(int step = 0; step < game.getLoadStepCount(); step++)
			game.loadStep(step);
		assertTrue(game.isLoaded());
		game.resume();
		assertEquals(1, MenuController.currentScreen);
		return game;
	}

	static void key(LevelScreen game, int type, int code)
	{
		game.onKey(type, code);
		game.tick(30);
	}

	/** From the main menu to the stage list, through the one-time stage-mode dialog. */
	static void openStages(LevelScreen game)
	{
		MenuController.screens[1].select(1);
		key(game, 0, 53);
		if(MenuController.currentScreen == 19)
			key(game, 3, 15);
		assertEquals(3, MenuController.currentScreen);
	}

	/** Loads the level once the menus asked for it, as DCDots does, starts it and skips the tutorial. */
	static void level(LevelScreen game)
	{
		assertEquals(2, game.tick(30));
		for(int step = 0; step < game.getLoadStepCount(); step++)
			game.loadStep(step);
		assertEquals(4, game.state);
		game.start();
		game.tick(30);
		if(MenuController.currentScreen == 8)
			key(game, 3, 14);
	}

	/** A quick game from the main menu with players and rule (0 draw, 1 block) chosen. */
	static LevelScreen quickGame(int players, int rule)
	{
		LevelScreen game = menus();
		MenuController.screens[1].select(0);
		key(game, 0, 53);
		assertEquals(2, MenuController.currentScreen);
		MenuController.screens[2].setChoice(1, players - 2);
		MenuController.screens[2].setChoice(2, rule);
		MenuController.screens[2].select(0);
		key(game, 0, 53);
		level(game);
		return game;
	}

	static int[] counts, bonus;
	static int left, right;

	/**
	 * The human presses 5 (plays the piece shown, the left end when both fit, or draws) until the
	 * game goes back to the menus; what stood when the round result opened is kept.
	 */
	static void playOut(LevelScreen game) throws Exception
	{
		counts = null;
		int result = 0;
		for(int t = 0; t < 20000 && result == 0; t++)
		{
			if(t % 20 == 0)
				game.onKey(0, 53);
			result = game.tick(30);
			if(counts == null && MenuController.roundOver)
			{
				counts = LevelScreen.pieceCounts.clone();
				bonus = MenuController.bonusCounts.clone();
				left = chainEnd("leftLimit");
				right = chainEnd("rightLimit");
			}
		}
		assertEquals(4, result);
		assertEquals(2, game.state);
		assertNotNull(counts);
		game.dispose();
	}

	static int chainEnd(String name) throws Exception
	{
		java.lang.reflect.Field field = LevelScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}

	@Test
	public void quickGameIsDealtAndPlayedToItsEnd() throws Exception
	{
		GameBase.random = new java.util.Random(1);
		LevelScreen game = quickGame(2, 0);
		assertEquals(0, LevelScreen.mode);
		// The deal follows the round's banner: seven pieces each, one human and one AI seat.
		for(int t = 0; t < 200 && LevelScreen.pieceCounts[0] == 0; t++)
			game.tick(30);
		assertArrayEquals(new int[] {7, 7}, LevelScreen.pieceCounts);
		assertTrue(LevelScreen.isHumanTurn[0] != LevelScreen.isHumanTurn[1]);
		playOut(game);
		// Won by emptying a hand, the winner's bonus counted only for the human.
		assertTrue(counts[0] == 0 || counts[1] == 0);
		assertEquals(counts[LevelScreen.isHumanTurn[0] ? 0 : 1] == 0 ? 40 : 0, bonus[2]);
	}

	@Test
	public void piecesGoOnBothChainEndsAndABlockedGameIsScored() throws Exception
	{
		for(int seed = 0; seed < 5; seed++)
		{
			GameBase.random = new java.util.Random(seed);
			playOut(quickGame(2, 1));
			if(counts[0] > 0 && counts[1] > 0)
				break;
		}
		// The first piece lies at 28; the chain grew on both ends.
		assertTrue(left < 28 && right > 28);
		// Blocked with pieces in both hands: the points for the pieces played count, no win bonus.
		assertTrue(counts[0] > 0 && counts[1] > 0);
		assertTrue(bonus[0] > 0);
		assertEquals(0, bonus[2]);
	}

	@Test
	public void freeLookIsOfferedOnTheFirstTurnOfAGameAfterOneTheAiEnded() throws Exception
	{
		LevelScreen game = null;
		for(int seed = 0; seed < 30 && game == null; seed++)
		{
			GameBase.random = new java.util.Random(seed);
			playOut(quickGame(2, 0));
			if(counts[LevelScreen.isHumanTurn[0] ? 1 : 0] > 0)
				continue;
			// The AI emptied its hand first; the next game is kept when the human opens it.
			game = quickGame(2, 0);
			for(int t = 0; t < 300 && (LevelScreen.states[1] != 2
					|| !LevelScreen.isHumanTurn[LevelScreen.currentPlayerNo]); t++)
				game.tick(30);
			if(LevelScreen.pieceCounts[0] + LevelScreen.pieceCounts[1] != 14)
			{
				game.dispose();
				game = null;
			}
		}
		assertNotNull(game);
		// 2 looks around the table before the human's first move.
		key(game, 0, 50);
		assertEquals(1, LevelScreen.mainState);
	}

	@Test
	public void wonStageOpensTheNext() throws Exception
	{
		MenuController.cheatUnlocked = false;
		LevelScreen.stagesCleared = 0;
		for(int seed = 0; seed < 10 && LevelScreen.stagesCleared == 0; seed++)
		{
			GameBase.random = new java.util.Random(seed);
			LevelScreen game = menus();
			openStages(game);
			MenuController.screens[3].select(0);
			key(game, 0, 53);
			assertEquals(18, MenuController.currentScreen);
			game.onKey(0, 53);
			level(game);
			assertEquals(1, LevelScreen.mode);
			assertEquals(0, LevelScreen.difficulty);
			playOut(game);
			// Only a won stage opens the next one.
			assertEquals(counts[LevelScreen.isHumanTurn[0] ? 0 : 1] == 0 ? 1 : 0, LevelScreen.stagesCleared);
		}
		assertEquals(1, LevelScreen.stagesCleared);
		// Stage 2 now shows its opponents instead of the locked dialog.
		LevelScreen game = menus();
		openStages(game);
		MenuController.screens[3].select(1);
		key(game, 0, 53);
		assertEquals(18, MenuController.currentScreen);
		assertEquals(1, LevelScreen.difficulty);
		assertEquals(3, LevelScreen.playerCount);
	}

	@Test
	public void cheatCodeOnTheMainMenuOpensEveryStage()
	{
		assertTrue(GameBase.getInstance() instanceof LevelScreen);
		LevelScreen game = menus();
		LevelScreen.stagesCleared = 0;
		openStages(game);
		// Stage 6 is locked while only stage 1 is open.
		MenuController.screens[3].select(5);
		key(game, 0, 53);
		assertEquals(5, MenuController.currentScreen);

		game = menus();
		int[] code = {52, 54, 56, 50, 51, 50, 54, 55};
		for(int i = 0; i < code.length; i++)
		{
			assertFalse(MenuController.cheatUnlocked);
			key(game, 0, code[i]);
		}
		assertTrue(MenuController.cheatUnlocked);
		openStages(game);
		MenuController.screens[3].select(5);
		key(game, 0, 53);
		// The opponents' list of stage 6: four players, the block rule.
		assertEquals(18, MenuController.currentScreen);
		assertEquals(1, LevelScreen.mode);
		assertEquals(5, LevelScreen.difficulty);
		assertEquals(4, LevelScreen.playerCount);
		assertEquals(1, LevelScreen.rule);
	}

	@Test
	public void mainMenuExitLeavesForTheWorldMap()
	{
		LevelScreen game = menus();
		game.onKey(3, 13);
		assertEquals(1, game.tick(30));
		assertEquals(2, game.state);
		// Back from the world map, whose text was in force there, the loaded menus use theirs.
		Device.clearCache();
		String world = Device.getText(442);
		game.resume();
		assertEquals(1, MenuController.currentScreen);
		assertFalse(world.equals(Device.getText(442)));
	}

	/** A private static field of the game's classes, made accessible. */
	static java.lang.reflect.Field field(Class<?> owner, String name) throws Exception
	{
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void statsAndSettingsRoundTripThroughGameSaveAndGameSets() throws Exception
	{
		Device.saveRecord("GAME_SAVE", null);
		Device.saveRecord("GAME_SETS", null);
		LevelScreen game = new LevelScreen();
		// Without a record the defaults are written at once.
		assertNotNull(Device.loadRecord("GAME_SAVE"));
		assertEquals(57, Device.loadRecord("GAME_SAVE").length);
		assertEquals(100, MenuController.currentScore);

		MenuController.statPlays = 7;
		MenuController.gamesWon = 4;
		MenuController.bestScore = 90;
		MenuController.statTimeMs = 123456;
		MenuController.currentScore = 321;
		MenuController.unlockedFlags[19] = true;
		LevelScreen.stagesCleared = 3;
		game.settingsData = new byte[] {1, 2, 3};
		game.saveData(false, false);

		MenuController.statPlays = MenuController.gamesWon = MenuController.bestScore = 0;
		MenuController.currentScore = LevelScreen.stagesCleared = 0;
		MenuController.unlockedFlags[19] = false;
		LevelScreen read = menus();
		assertEquals(7, MenuController.statPlays);
		assertEquals(4, MenuController.gamesWon);
		assertEquals(90, MenuController.bestScore);
		assertEquals(123456, MenuController.statTimeMs);
		assertEquals(321, MenuController.currentScore);
		assertTrue(MenuController.unlockedFlags[19]);
		assertEquals(3, LevelScreen.stagesCleared);
		assertArrayEquals(new byte[] {1, 2, 3}, read.settingsData);
		// The menus' rank list puts 321 points on row 28.
		assertEquals(27, field(MenuController.class, "rankListCount").getInt(null));

		// The world map's reset (board results 4/22), as DCDots runs it at the map's next load, in
		// the map's text: both records go, and the running dominoes are as on a first run.
		Device.clearCache();
		DCDots.loaded = true;
		field(DCDots.class, "state").setInt(null, 4);
		field(DCDots.class, "stage").setInt(null, 11);
		field(DCDots.class, "resetRequested").setBoolean(null, true);
		new DCDots().update(30);
		assertNull(Device.loadRecord("GAME_SAVE"));
		assertNull(Device.loadRecord("GAME_SETS"));
		assertEquals(0, MenuController.statPlays);
		assertEquals(100, MenuController.currentScore);
		assertFalse(MenuController.unlockedFlags[19]);
		assertEquals(0, LevelScreen.stagesCleared);
		assertTrue(field(LevelScreen.class, "firstRun").getBoolean(null));
		// The whole rank list again, the new player on its last row under the dominoes' name.
		Device.prepareResources();
		assertEquals(29, field(MenuController.class, "rankListCount").getInt(null));
		assertEquals(Device.getText(554), field(MenuController.class, "playerName").get(null));
	}

	@Test
	public void hotSeatOptionsAreChosenWithTheKeys()
	{
		LevelScreen game = menus();
		MenuController.screens[1].select(2);
		key(game, 0, 53);
		assertEquals(2, MenuController.currentScreen);
		// 6 on a choice row steps it: three players, then the block rule.
		MenuController.screens[2].select(1);
		key(game, 0, 54);
		MenuController.screens[2].select(2);
		key(game, 0, 54);
		MenuController.screens[2].select(0);
		key(game, 0, 53);
		level(game);
		assertEquals(2, LevelScreen.mode);
		assertEquals(3, LevelScreen.playerCount);
		assertEquals(1, LevelScreen.rule);
		// Every seat is human, and the first one is asked to take the phone.
		assertTrue(LevelScreen.isHumanTurn[0] && LevelScreen.isHumanTurn[1] && LevelScreen.isHumanTurn[2]);
		for(int t = 0; t < 200 && MenuController.currentScreen != 6; t++)
			game.tick(30);
		assertEquals(6, MenuController.currentScreen);
	}

	@Test
	public void tutorialRunsByItselfOnTheFirstGameOnlyAndFromHelp()
	{
		Device.saveRecord("GAME_SAVE", null);
		LevelScreen game = menus();
		MenuController.screens[1].select(0);
		key(game, 0, 53);
		MenuController.screens[2].select(0);
		key(game, 0, 53);
		assertEquals(2, game.tick(30));
		for(int step = 0; step < game.getLoadStepCount(); step++)
			game.loadStep(step);
		game.start();
		game.tick(30);
		assertTrue(LevelScreen.tutorialActive);
		assertEquals(8, MenuController.currentScreen);
		// OK goes on to the next message; the key reaches no menu under it.
		key(game, 3, 1);
		assertEquals(1, LevelScreen.tutorialStep);
		assertNull(MenuController.screens[2].update(0));
		// Skip leaves it for the real game.
		key(game, 3, 14);
		assertFalse(LevelScreen.tutorialActive);
		assertEquals(3, LevelScreen.mainState);

		// From the help menu's last item; skipping it goes back to the help menu.
		key(game, 3, 27);
		assertEquals(9, MenuController.currentScreen);
		MenuController.screens[9].select(7);
		key(game, 0, 53);
		game.tick(30);
		assertTrue(LevelScreen.tutorialActive);
		key(game, 3, 14);
		assertFalse(LevelScreen.tutorialActive);
		assertEquals(9, MenuController.currentScreen);

		// Once seen, a new game starts without it.
		game.dispose();
		game = menus();
		MenuController.screens[1].select(0);
		key(game, 0, 53);
		MenuController.screens[2].select(0);
		key(game, 0, 53);
		level(game);
		assertFalse(LevelScreen.tutorialActive);
	}

	@Test
	public void pauseMenuResumesAndQuitsOnlyWhenConfirmed()
	{
		LevelScreen game = quickGame(2, 0);
		key(game, 3, 9);
		assertTrue(game.paused);
		// Resume is the first item.
		key(game, 0, 53);
		assertFalse(game.paused);

		key(game, 3, 9);
		key(game, 3, 13);
		assertEquals(17, MenuController.currentScreen);
		// No goes back to the pause menu, Yes leaves for the world map.
		key(game, 3, 7);
		assertTrue(game.paused);
		assertEquals(4, game.state);
		key(game, 3, 13);
		game.onKey(3, 2);
		assertEquals(1, game.tick(30));
		assertEquals(2, game.state);
	}

	@Test
	public void stageGameEndsWithTallyStatisticsAchievementAndRankList()
	{
		GameBase.random = new java.util.Random(3);
		MenuController.cheatUnlocked = false;
		MenuController.statPlays = 0;
		MenuController.unlockedFlags[0] = false;
		LevelScreen game = menus();
		openStages(game);
		MenuController.screens[3].select(0);
		key(game, 0, 53);
		game.onKey(0, 53);
		level(game);
		for(int t = 0; t < 20000 && MenuController.currentScreen != 12; t++)
		{
			// No key while the results are saved: 5 there would skip them.
			if(t % 20 == 0 && LevelScreen.states[0] != 5)
				game.onKey(0, 53);
			// What DCDots' paint sets under the save's progress bar.
			DCDots.loaded = true;
			game.tick(30);
		}
		assertEquals(12, MenuController.currentScreen);
		assertEquals(1, MenuController.statPlays);
		// A key before the tally has counted anything skips to its total.
		game.onKey(3, 1);
		// The statistics, then the first stage game's achievement, then the rank list.
		key(game, 3, 10000);
		assertEquals(15, MenuController.currentScreen);
		// A key while the sequence stands on its step without a Menu (23) is let go.
		game.onKey(3, 10);
		assertEquals(23, MenuController.currentScreen);
		game.onKey(3, 1);
		game.tick(30);
		game.tick(30);
		assertEquals(13, MenuController.currentScreen);
		assertTrue(MenuController.unlockedFlags[0]);
		// OK on each unlock shown, up to the rank list.
		for(int t = 0; t < 40 && MenuController.currentScreen != 11; t++)
			key(game, 3, 1);
		assertEquals(11, MenuController.currentScreen);
		game.onKey(3, 1);
		assertEquals(4, game.tick(30));
	}
}
