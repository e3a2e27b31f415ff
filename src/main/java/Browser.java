import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game and runs its frame loop, which ends the MIDlet once the game asks to
 * quit.
 */
public class Browser extends MIDlet implements Runnable {
	private static Browser instance;
	private DCDots game;
	private boolean destroyed;

	public Browser() {
		instance = this;
	}

	public static MIDlet midlet() {
		return instance;
	}

	protected void startApp() {
		if (game == null) {
			game = new DCDots();
			Display.getDisplay(this).setCurrent(game.screen);
			new Thread(this).start();
		}
	}

	public void run() {
		game.run();
		if (!destroyed)
			notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		destroyed = true;
		if (game != null)
			game.quitRequested = true;
	}
}
