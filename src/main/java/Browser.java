import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game and runs its frame loop, which ends the MIDlet once the game asks to
 * quit. The host's pause and resume reach the game as its canvas' hide and show do.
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
		} else {
			game.command(1);
		}
	}

	public void run() {
		game.run();
		if (!destroyed)
			notifyDestroyed();
	}

	protected void pauseApp() {
		game.command(0);
	}

	protected void destroyApp(boolean unconditional) {
		destroyed = true;
		if (game != null)
			game.quitRequested = true;
	}
}
