import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Engine base of the game: a full-screen canvas with a frame loop that runs update and paint in
 * turn. The canvas on screen is the inner one: MicroEmulator's flushGraphics and repaint both end
 * in the shown canvas' paint, so that one draws the game's frame and then the soft-key bar, and
 * hands keys and visibility changes on as onKey and onCommand.
 */
public abstract class GameState extends Canvas implements Runnable {
	private static final int FRAME_TIME = 30;
	private static GameState instance;
	public boolean quitRequested;
	private long lastTime;
	private int frameTime;

	public final Canvas screen = new Canvas() {
		protected void paint(Graphics g) {
			synchronized (GameState.this) {
				GameState.this.paint(g);
				Device.paintSoftKeys(g);
			}
		}

		protected void keyPressed(int keyCode) {
			key(keyCode, 0);
		}

		protected void keyReleased(int keyCode) {
			key(keyCode, 1);
		}

		protected void hideNotify() {
			command(0);
		}

		protected void showNotify() {
			command(1);
		}
	};

	protected GameState() {
		instance = this;
		setFullScreenMode(true);
		screen.setFullScreenMode(true);
	}

	public static GameState getInstance() {
		return instance;
	}

	public abstract void update(int dt);

	public abstract void onKey(int key, int type);

	public abstract void onCommand(int command);

	/**
	 * Hook of the platform the game was made for; nothing needs it here.
	 */
	public static void refresh() {
	}

	/**
	 * The next frame time counts from now, so a long load is not one huge step.
	 */
	public final void resetTimer() {
		lastTime = System.currentTimeMillis();
	}

	public final int getFrameTime() {
		return frameTime;
	}

	/**
	 * A soft key showing a command reaches the game as that command with type 3.
	 */
	private synchronized void key(int keyCode, int type) {
		int command = Device.getCommand(keyCode);
		if (command < 0)
			onKey(keyCode, type);
		else if (type == 0)
			onKey(command, 3);
	}

	public synchronized void command(int command) {
		onCommand(command);
	}

	public void run() {
		resetTimer();
		while (!quitRequested) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				frameTime = (int) (start - lastTime);
				lastTime = start;
				update(frameTime);
			}
			// paint runs on the display's thread; serviceRepaints waits for it, so update and paint
			// take turns.
			screen.repaint();
			screen.serviceRepaints();
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}
}
