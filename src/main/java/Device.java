import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The device layer every screen calls by its static names (MenuController through its subclass
 * Platform): text and settings, screen and fonts, images and data by packed id
 * ((pack << 16) | entry), records, sound, the soft keys it draws, and keys.
 * Text comes from the table of the module in force: text/<language>/game.txt (the shell and the
 * dominoes, in force at start and from prepareResources) or text/<language>/world.txt (from
 * clearCache), one "id=text" line each, {0} {1} {2} marking format's arguments. Resources are
 * res/<id in hex>.png (images), .dat (data) and .mid or .wav (sounds); a missing image is a
 * blank placeholder and a missing sound is silence.
 */
public class Device {
	private static final String[][] LANGUAGES = { { "English", "en" } };
	private static final String[] MODULES = { "world", "game" };
	/** Application property of each setting index: 5 share dialog, 8 phone number, 10 link, 13 server. */
	private static final String[] SETTINGS = { null, null, null, null, null, "Share-Enabled", null,
			null, "Phone-Number", null, "Link-URL", null, null, "Server-URL" };
	/**
	 * Placeholder sizes {first id, last id, width, height[, colour]}, from how the callers lay them
	 * out; a later row wins. The images drawn first, under everything (the world map's tileset, the
	 * dominoes table's 14 cells), are opaque in one flat colour, so each frame covers the last.
	 */
	private static final int[][] SIZES = { { 0x30002, 0x30002, 120, 90 }, { 0x30005, 0x30005, 96, 48 },
			{ 0x50001, 0x50001, 96, 48, 0xFFBB7722 }, { 0x10014, 0x1001F, 24, 24 },
			{ 0xD0000, 0xD0006, 34, 90, 0xFF974407 }, { 0xD0003, 0xD0003, 36, 90, 0xFF974407 },
			{ 0xD0007, 0xD000D, 34, 230, 0xFF974407 }, { 0xD000A, 0xD000A, 36, 230, 0xFF974407 } };
	private static final String[] SOUNDS = { ".mid", "audio/midi", ".wav", "audio/x-wav" };
	private static final int BAR_HEIGHT = 20;
	private static final Device PLATFORM = new Device();

	private static int language;
	private static int module = 1;
	private static String[] texts;
	private static Hashtable images = new Hashtable();
	private static Player player;
	private static int soundMode = -1;
	/** Defined commands: id -> { label, Integer type, icon }. */
	private static Hashtable commands = new Hashtable();
	private static int[] shown = { -1, -1 };
	private static int[] previous = { -1, -1 };

	// /////////////////////////////////////////////////////////
	// text and settings
	// /////////////////////////////////////////////////////////
	public static String getText(int id) {
		if (texts == null)
			texts = readTable("/text/" + LANGUAGES[language][1] + "/" + MODULES[module] + ".txt");
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	private static String[] readTable(String name) {
		String[] table = new String[0];
		try {
			String all = new String(readAll(Device.class.getResourceAsStream(name)), "UTF-8");
			for (int start = 0, end; start < all.length(); start = end + 1) {
				if ((end = all.indexOf('\n', start)) < 0)
					end = all.length();
				String line = all.substring(start, end);
				int eq = line.indexOf('=');
				if (eq <= 0)
					continue;
				int id = Integer.parseInt(line.substring(0, eq).trim());
				if (id >= table.length) {
					String[] grown = new String[id + 64];
					System.arraycopy(table, 0, grown, 0, table.length);
					table = grown;
				}
				table[id] = line.substring(eq + 1, line.endsWith("\r") ? line.length() - 1 : line.length());
			}
		} catch (Exception e) {
		}
		return table;
	}

	/** Puts args[i] in place of each {i}; a null argument reads as "". */
	public static String format(String text, String[] args) {
		for (int i = 0; args != null && i < args.length; i++) {
			String key = "{" + i + "}";
			String value = args[i] == null ? "" : args[i];
			for (int p = text.indexOf(key); p >= 0; p = text.indexOf(key, p + value.length()))
				text = text.substring(0, p) + value + text.substring(p + key.length());
		}
		return text;
	}

	public static String[][] getLanguages() {
		return LANGUAGES;
	}

	public static void setLanguage(int index) {
		if (index >= 0 && index < LANGUAGES.length) {
			language = index;
			texts = null;
		}
	}

	/** The application property behind a setting index, or null when it is absent. */
	public static String getSetting(int index) {
		String name = index >= 0 && index < SETTINGS.length ? SETTINGS[index] : null;
		return name == null || Browser.midlet() == null ? null : Browser.midlet().getAppProperty(name);
	}

	/** The platform's extra services; this one has no portal entry to offer. */
	public static Device getPlatform() {
		return PLATFORM;
	}

	public String getMenuLabel() {
		return null;
	}

	// /////////////////////////////////////////////////////////
	// screen and fonts
	// /////////////////////////////////////////////////////////
	public static int getWidth() {
		Canvas canvas = GameState.getInstance();
		return canvas == null ? 240 : canvas.getWidth();
	}

	public static int getHeight() {
		Canvas canvas = GameState.getInstance();
		return canvas == null ? 320 : canvas.getHeight();
	}

	/** Height of the soft-key bar drawn at the bottom of the screen. */
	public static int getBarHeight() {
		return BAR_HEIGHT;
	}

	/** Top of the area the game draws in: the soft-key bar is at the bottom, so 0. */
	public static int getTopOffset() {
		return 0;
	}

	public static Font getFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	// /////////////////////////////////////////////////////////
	// images, data and loading
	// /////////////////////////////////////////////////////////
	/** The image by packed id, cached; a missing one is a placeholder, transparent unless SIZES says. */
	public static Image loadImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/res/" + Integer.toHexString(id) + ".png");
			} catch (Exception e) {
				int w = 16, h = 16, colour = 0;
				for (int i = 0; i < SIZES.length; i++)
					if (id >= SIZES[i][0] && id <= SIZES[i][1]) {
						w = SIZES[i][2];
						h = SIZES[i][3];
						colour = SIZES[i].length > 4 ? SIZES[i][4] : 0;
					}
				int[] rgb = new int[w * h];
				for (int i = 0; i < rgb.length; i++)
					rgb[i] = colour;
				image = Image.createRGBImage(rgb, w, h, true);
			}
			images.put(key, image);
		}
		return image;
	}

	/** The data resource by packed id, or null when there is none. */
	public static DataInputStream openStream(int id) {
		InputStream in = Device.class.getResourceAsStream("/res/" + Integer.toHexString(id) + ".dat");
		return in == null ? null : new DataInputStream(in);
	}

	/** Drops what the last module loaded; the world map's text is in force until prepareResources. */
	public static void clearCache() {
		images.clear();
		module = 0;
		texts = null;
	}

	/** Puts the dominoes module's text in force. */
	public static void prepareResources() {
		module = 1;
		texts = null;
	}

	public static void finishLoading() {
		System.gc();
	}

	public static Overlay createOverlay() {
		return new Overlay();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	// /////////////////////////////////////////////////////////
	// records
	// /////////////////////////////////////////////////////////
	/** The bytes saved under name, or null when there are none. */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Saves data under name; null deletes the record. */
	public static void saveRecord(String name, byte[] data) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// /////////////////////////////////////////////////////////
	// sound
	// /////////////////////////////////////////////////////////
	/** Plays the sound once (loops 1) or looping (-1), when sound is on and the resource exists. */
	public static void playSound(int id, int loops) {
		stopAll();
		if (getSoundMode() == 0)
			return;
		for (int i = 0; i < SOUNDS.length && player == null; i += 2) {
			InputStream in = Device.class.getResourceAsStream("/res/" + Integer.toHexString(id) + SOUNDS[i]);
			try {
				if (in != null) {
					player = Manager.createPlayer(in, SOUNDS[i + 1]);
					player.setLoopCount(loops);
					player.start();
				}
			} catch (Exception e) {
				stopAll();
			}
		}
	}

	/** A cue with no sound resource of its own: silence. */
	public static void playEffect() {
	}

	public static void stopAll() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** 0 is off; the mode is kept in the record "SOUND" across runs. */
	public static int getSoundMode() {
		if (soundMode < 0) {
			byte[] data = loadRecord("SOUND");
			soundMode = data == null ? 0 : data[0];
		}
		return soundMode;
	}

	public static void setSoundMode(int mode) {
		soundMode = mode;
		saveRecord("SOUND", new byte[] { (byte) mode });
	}

	/** Applies a mode: off stops what plays. */
	public static void applySoundMode(int mode) {
		if (mode == 0)
			stopAll();
	}

	// /////////////////////////////////////////////////////////
	// soft keys
	// /////////////////////////////////////////////////////////
	/** Defines command cmd with the label text textId, an optional icon and a type (0 select, 2 and 3 back). */
	public static void defineSoftKey(int cmd, int textId, Image icon, int type) {
		commands.put(new Integer(cmd), new Object[] { getText(textId), new Integer(type), icon });
	}

	public static void setCommandLabel(int cmd, String label) {
		Object[] command = (Object[]) commands.get(new Integer(cmd));
		if (command == null)
			commands.put(new Integer(cmd), new Object[] { label, new Integer(0), null });
		else
			command[0] = label;
	}

	/**
	 * Shows command cmd: n 1 on the left soft key, n 3 on the right, n 0 by its type (select
	 * types 0 and 1 left, the others right).
	 */
	public static void setSoftKey(int cmd, int n) {
		int side = n == 1 ? 0 : n == 3 ? 1 : getCommandType(cmd) > 1 ? 1 : 0;
		shown[side] = cmd;
	}

	/** Hides the soft keys; restoreSoftKeys shows again those this hid. */
	public static void clearSoftKeys() {
		if (shown[0] != -1 || shown[1] != -1)
			previous = shown;
		shown = new int[] { -1, -1 };
	}

	public static void restoreSoftKeys() {
		shown = new int[] { previous[0], previous[1] };
	}

	/** The type given to cmd at its definition, or -1. */
	public static int getCommandType(int cmd) {
		Object[] command = (Object[]) commands.get(new Integer(cmd));
		return command == null ? -1 : ((Integer) command[1]).intValue();
	}

	/** A digit key's multi-tap letters, or the command shown on the soft key with that key code, or null. */
	public static Object getKeyBinding(int keyCode, int slot) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return Menu.KEY_CHARS[keyCode - Canvas.KEY_NUM0];
		int cmd = getCommand(keyCode);
		return cmd < 0 ? null : new Integer(cmd);
	}

	/** The command shown on the soft key pressed (-6 left, -7 right), or -1. */
	public static int getCommand(int keyCode) {
		return keyCode == -6 ? shown[0] : keyCode == -7 ? shown[1] : -1;
	}

	/** Draws the bar with the shown commands at the bottom, when any is shown. */
	public static void paintSoftKeys(Graphics g) {
		if (shown[0] == -1 && shown[1] == -1)
			return;
		int w = getWidth(), y = getHeight() - BAR_HEIGHT;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setClip(0, 0, w, getHeight());
		g.setColor(0x000000);
		g.fillRect(0, y, w, BAR_HEIGHT);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		for (int side = 0; side < 2; side++) {
			if (shown[side] == -1)
				continue;
			Object[] command = (Object[]) commands.get(new Integer(shown[side]));
			String label = command == null ? "" : (String) command[0];
			int x = side == 0 ? 2 : w - 2 - font.stringWidth(label);
			if (command != null && command[2] != null) {
				Image icon = (Image) command[2];
				int ix = side == 0 ? x : x - icon.getWidth() - 2;
				g.drawImage(icon, ix, y + BAR_HEIGHT / 2, Graphics.LEFT | Graphics.VCENTER);
				x += side == 0 ? icon.getWidth() + 2 : 0;
			}
			g.drawString(label, x, y + (BAR_HEIGHT - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	// /////////////////////////////////////////////////////////
	// keys
	// /////////////////////////////////////////////////////////
	/** Digit keys stay as they are; the others become 50 up, 56 down, 52 left, 54 right, 53 fire. */
	public static int mapKey(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || GameState.getInstance() == null)
			return keyCode;
		int action;
		try {
			action = GameState.getInstance().getGameAction(keyCode);
		} catch (Exception e) {
			return keyCode;
		}
		switch (action) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		}
		return keyCode;
	}

	/** Hook for each routed key; this device needs nothing there. */
	public static void registerKey(int key) {
	}

	/** Hook for each command before it is handled; this device needs nothing there. */
	public static void checkKey(int cmd) {
	}

	// /////////////////////////////////////////////////////////
	// images: a form of loadImage
	// /////////////////////////////////////////////////////////
	public static Image getImage(int id) { return loadImage(id); }
}
