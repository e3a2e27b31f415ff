import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Share and link dialog over the world map. With a share message set through setTitle and
 * setText it offers to send that message; without one it offers the link of setting 10. Confirming
 * hands the message or the link to MIDlet.platformRequest. update answers 0 while the dialog is
 * open, 1 when it was closed, 2 after a request, 3 when the platform needs the MIDlet to quit.
 */
public class Intro {
	private static String title;
	private static String text;
	private static String link;
	private static String[] lines;
	private static int result;

	public static void setTitle(String s) {
		title = s;
	}

	public static void setText(String s) {
		text = s;
	}

	/**
	 * Load steps 0 to 6; nothing needs them, as the link is read each time the dialog opens.
	 */
	public static void load(int step) {
	}

	public static void start() {
		link = Device.getSetting(10);
		result = 0;
		lines = null;
		Device.setSoftKey(0, 0);
		Device.setSoftKey(5, 0);
	}

	public static int update(int dt) {
		return result;
	}

	public static void handleKey(int key, int type) {
		if (type == 3 && key == 5)
			close(1);
		else if ((type == 3 && key == 0) || (type == 0 && Device.mapKey(key) == 53))
			send();
	}

	private static void send() {
		String request = title == null ? link : "mailto:?subject=" + title + "&body=" + text;
		try {
			close(Browser.midlet().platformRequest(request) ? 3 : 2);
		} catch (ConnectionNotFoundException e) {
			close(2);
		}
	}

	/**
	 * The share message is used once; the next dialog without one offers the link.
	 */
	private static void close(int r) {
		title = null;
		text = null;
		result = r;
	}

	public static void paint(Graphics g) {
		Font font = g.getFont();
		int w = MenuScreen.menuWidth;
		if (lines == null) {
			String[] head = title == null ? new String[0] : Menu.wrapText(title, font, w - 8);
			String[] body = Menu.wrapText(title == null ? link : text, font, w - 8);
			lines = new String[head.length + body.length];
			System.arraycopy(head, 0, lines, 0, head.length);
			System.arraycopy(body, 0, lines, head.length, body.length);
		}
		int h = lines.length * (font.getHeight() + 2) + 8;
		int x = (Device.getWidth() - w) >> 1;
		int y = (Device.getHeight() - Device.getBarHeight() - h) >> 1;
		Menu.fillGradient(g, x, y, w, h, 10397814, 12632627, 4);
		GameBase.drawFrame(g, x, y, w, h);
		g.setColor(0);
		for (int j = 0; j < lines.length; j++)
			g.drawString(lines[j], x + 4, y + 4 + j * (font.getHeight() + 2), Graphics.LEFT
					| Graphics.TOP);
	}
}
