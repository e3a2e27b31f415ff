import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Screen controller that switches among states 1 to 4: 1 and 3 run load steps, 2 and 4 are the
 * ones painted and handed frame steps and keys, with a pause menu over state 4.
 */
public abstract class GameBase
{
	public int state;
	public byte[] saveData;
	public byte[] settingsData;
	private int pendingAction;
	public Menu menu;
	public boolean paused;
	
	public static Random random = new Random();
	private static GameBase instance;
	
	/**
	 * Lazily builds the single LevelScreen; every later call returns that same object.
	 */
	public static GameBase getInstance()
	{
		if(instance == null)
			instance = new LevelScreen();
		
		return instance;
	}
	
	public GameBase()
	{
		// Either record may be absent, in which case hasSave and openSaveStream treat the save as
		// missing.
		saveData = Device.loadRecord("GAME_SAVE");
		settingsData = Device.loadRecord("GAME_SETS");
		state = 1;
	}
	
	public abstract void handleResult(int[] result);
	
	public abstract int getSubStepCount();
	public abstract int getMainStepCount();
	public abstract void loadSubStep(int id);
	public abstract void loadMainStep(int id);
	public abstract int updateMain(int dt);
	public abstract int updateSub(int dt);
	public abstract void paintSub(Graphics g);
	public abstract void paintMain(Graphics g);
	public abstract void keySub(int type, int key);
	public abstract void keyMain(int type, int key);
	public abstract void updateFrame();
	public abstract void buildMenu(Menu cont, int type);
	public abstract void onEnter();
	public abstract void onLeave();
	
	public final void save()
	{
		// The game record is skipped while DCDots.hasSave is set, but settings are always written.
		if(!DCDots.hasSave)
			Device.saveRecord("GAME_SAVE", saveData);
		Device.saveRecord("GAME_SETS", settingsData);
	}

	public final int getLoadStepCount()
	{
		if(state == 3)
			return getSubStepCount();
		if(state == 1)
			return getMainStepCount();
		return 0;
	}
	
	public final void loadStep(int id)
	{
		if(state == 1)
		{
			loadMainStep(id);
			// Running the last step moves 1 to 2, so the count must be read before the state
			// changes.
			if(id == getLoadStepCount() - 1)
				state = 2;
		}
		else if(state == 3)
		{
			loadSubStep(id);
			if(id == getLoadStepCount() - 1)
				state = 4;
		}
	}
	
	public int tick(int dt)
	{
		int[] selectedId = null;
		// While paused, every frame step goes to the pause menu and the game state gets none.
		if(paused)
		{
			GameState.refresh();
			if((selectedId = menu.update(dt)) != null)
			{
				// Id 100 is the resume item that initMenu adds.
				if(selectedId[1] == 100)
				{
					onPause(false);
				}
				else if(selectedId[1] == 102)
				{
					Device.setSoundMode(menu.getValue(4));
					Device.applySoundMode(menu.getValue(4));
					Device.playSound(196609, 1);
				}
				else
				{
					// Command 13 on item 0, or id 1, quits the menu: it unpauses, returns to state
					// 2 and reports 1 to the caller.
					if(selectedId[1] == 1 || selectedId[0] == 0 && selectedId[1] == 13)
					{
						paused = false;
						state = 2;
						return 1;
					}
					handleResult(selectedId);
				}
			}
		}
		else if(state == 2)
		{
			// A request from requestNext or requestBack is used on the next frame step and clears
			// itself, so that step never reaches updateMain.
			if(pendingAction == 1)
			{
				pendingAction = 0;
				state = 2;
				return 1;
			}
			if(pendingAction == 2)
			{
				pendingAction = 0;
				state = 3;
				return 2;
			}
			updateMain(dt);
		}
		else if(state == 4)
		{
			if(pendingAction == 1)
			{
				pendingAction = 0;
				state = 1;
				// Leaving state 4 reports 3 (next, back to state 1) or 4 (back, to state 2), which
				// lets the caller tell sub exits from main exits.
				return 3;
			}
			if(pendingAction == 2)
			{
				pendingAction = 0;
				state = 2;
				return 4;
			}
			updateSub(dt);
		}
		return 0;
	}

	public final void render(Graphics g)
	{
		if(paused)
		{
			paintBackground(g);
			// Centres the pause box, for example screen 240 and box 200 give x = 20.
			int x = (Device.getWidth() - MenuScreen.menuWidth) >> 1;
			int y = (Device.getHeight() - MenuScreen.menuHeight) >> 1;
			Menu.fillGradientBox(g, x, y, MenuScreen.menuWidth, MenuScreen.menuHeight, 0x9EA876, 0xC0C233, 4);
			drawFrame(g, x, y, MenuScreen.menuWidth, MenuScreen.menuHeight);
			menu.paint(g, x, y);
			return;
		}
		if(state == 2)
		{
			paintMain(g);
			return;
		}
		if(state == 4)
			paintSub(g);
	}
	
	public final void onKey(int type, int id)
	{
		// Input is registered before routing, so the pause menu also sees it.
		Device.registerKey(id);
		if(type == 3)
			Device.checkKey(id);
		if(paused)
		{
			menu.keyEvent(id, type);
			return;
		}
		if(state == 2)
		{
			keyMain(type, id);
			return;
		}
		if(state == 4)
			keySub(type, id);
	}
	
	public static int randomValue()
	{
		// The mask clears the top four bits, so the result is always between 0 and 0x0FFFFFFF.
		return random.nextInt() & 0xFFFFFFF;
	}
	
	public static void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0xFFFFFF);
		// Draws two white outlines and one black outline just outside the box; drawRect covers
		// width+1 pixels, so each ring grows by 2.
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
		g.drawRect(x - 2, y - 2, width + 3, height + 3);
		g.setColor(0x000000);
		g.drawRect(x - 3, y - 3, width + 5, height + 5);
	}
	
	public final boolean hasSave()
	{
		if(saveData != null)
			return true;
		else
			return false;
	}

	public final DataInputStream openSaveStream()
	{
		DataInputStream result = null;
		if(saveData != null)
		{
			result = new DataInputStream(new ByteArrayInputStream(saveData));
		}
		return result;
	}
	
	/**
	 * On the next tick, state 2 reports 1; state 4 ends through state 1, which loads the main
	 * state again, and reports 3.
	 */
	public final void requestNext()
	{
		pendingAction = 1;
	}
	
	/**
	 * On the next tick, state 2 goes on to state 3, which loads the sub state, and reports 2;
	 * state 4 ends and goes back to the main state, and reports 4.
	 */
	public final void requestBack()
	{
		pendingAction = 2;
	}
	
	public static void paintBackground(Graphics g)
	{
		Menu.fillGradientBox(g, 0, 0, Device.getWidth(), Device.getHeight(), 0xB57126, 0x974407, 4);
	}
	
	public void onPause(boolean paused)
	{
		// Pausing is only possible in state 4; calls made in any other state do nothing.
		if(state == 4)
		{
			this.paused = paused;
			if(this.paused)
			{
				menu.show();
				return;
			}
			else
			{
				// On resume, the menu's soft keys go and the pause command is shown again.
				Device.clearSoftKeys();
				Device.setSoftKey(9, 0);
			}
		}
	}
	
	public void resetDisplay()
	{
		Device.setSoftKey(9, 0);
	}

	public void initMenu()
	{
		menu = new Menu();
		menu.init(0, 20, 0);
		menu.setTitle(Device.getText(0x29), null, 1);
		menu.addItem(0, 0, Device.getText(0x20), null, 100);
		// Subclasses add their own items between the resume item and the commands.
		buildMenu(menu, 7);
		menu.addCommand(0, 0);
		menu.addCommand(13, 1);
		MenuScreen.addSoundToggle(menu);
		menu.setSize(MenuScreen.menuWidth, MenuScreen.menuHeight);
	}

	public final boolean isLoaded()
	{
		if(state == 2)
			return true;
		else
			return false;
	}
	
	/**
	 * Shows the main state once it is loaded (state 2).
	 */
	public final void resume()
	{
		// Back from the world map, whose text was in force there.
		Device.prepareResources();
		onHide();
	}
	
	/**
	 * Starts the sub state once it is loaded (state 4); the pause menu is built first, since
	 * startGame adds its items to it.
	 */
	public final void start()
	{
		initMenu();
		startGame();
	}
	
	public void onHide()
	{
	}
	
	public void startGame()
	{
		resetDisplay();
	}
	
	/**
	 * Leaving for the caller's own screens: the pause menu must not stay open.
	 */
	public final void hide()
	{
		paused = false;
	}
	
	/**
	 * Releases what the sub state loaded; the main state stays loaded.
	 */
	public final void dispose()
	{
		onLeave();
	}
	
	/**
	 * Runs before each load, so freed items are collected first.
	 */
	public final void clear()
	{
		System.gc();
	}
	
	/**
	 * No score service is part of this build, so a score is not sent anywhere.
	 */
	public void submitScore(int score, boolean finished)
	{
	}
}
