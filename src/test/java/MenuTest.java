import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Menu widget as the screens build it: keys in as (code, type), results out of update(dt).
 */
public class MenuTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Emulator.start();
	}

	static void key(Menu m, int code, int type, int kind, int id) {
		m.handleKey(code, type);
		int[] result = m.update(30);
		if (kind < 0) {
			assertNull(result);
		} else {
			assertArrayEquals(new int[] { kind, id }, result);
			assertNull(m.update(30));
		}
	}

	/** The start's sound question (DCDots screen 1) shows its yes/no soft keys and reports them. */
	@Test
	public void soundQuestionReportsItsSoftKeys() throws Exception {
		Field screens = DCDots.class.getDeclaredField("screens");
		screens.setAccessible(true);
		screens.set(null, new Menu[2]);
		Method build = DCDots.class.getDeclaredMethod("buildScreens");
		build.setAccessible(true);
		build.invoke(null);
		Menu question = ((Menu[]) screens.get(null))[1];
		Device.setSoftKey(9, 1);
		question.activate();
		assertEquals(2, Device.getCommand(-6));
		assertEquals(7, Device.getCommand(-7));
		// The page has no item to activate: fire answers nothing, the soft keys their commands.
		key(question, 53, 0, -1, 0);
		key(question, Device.getCommand(-7), 3, 0, 7);
		key(question, Device.getCommand(-6), 3, 0, 2);
	}

	/**
	 * A category list as MenuScreen builds it (row 0 left empty, the last row locked) goes round its
	 * rows, keeps the selected one in the box, and reports the ids.
	 */
	@Test
	public void listSkipsGapsAndKeepsTheSelectionInView() {
		Menu list = MenuScreen.createMenu(0, 15, 0);
		list.setFont(MenuScreen.menuFont);
		list.setTitle("Hats", null, 1);
		for (int i = 1; i < 15; i++)
			list.addSpriteItem(i, 0, "Hat " + i, null, 100 + i);
		list.setItemState(14, 1);
		list.setSize(212, 150);
		list.setSoftkey(0, 0);
		list.setSoftkey(10, 1);
		list.reset();
		assertEquals(1, list.selectedIndex);
		assertTrue(selectionShown(list));
		for (int i = 0; i < 13; i++)
			key(list, 56, 0, -1, 0);
		assertEquals(14, list.selectedIndex);
		assertTrue(selectionShown(list));
		// A locked row still reports its id; the screen decides what to do.
		key(list, 53, 0, 1, 114);
		key(list, 56, 0, -1, 0);
		assertEquals(1, list.selectedIndex);
		assertTrue(selectionShown(list));
		key(list, 50, 0, -1, 0);
		assertEquals(14, list.selectedIndex);
		key(list, 0, 3, 1, 114);
		key(list, 10, 3, 0, 10);
	}

	/** The selected row is drawn as a white band across the box. */
	static boolean selectionShown(Menu m) {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		m.paint(g, 14, 20);
		int[] line = new int[m.width - 8];
		for (int y = 20; y < 20 + m.height; y++) {
			image.getRGB(line, 0, line.length, 18, y, line.length, 1);
			boolean white = true;
			for (int x = 0; x < line.length && white; x++)
				white = (line[x] & 0xFFFFFF) == 0xFFFFFF;
			if (white)
				return true;
		}
		return false;
	}

	/** The appearance screen (MenuScreen screen 16): choices cycle both ways and report their ids. */
	@Test
	public void choicesCycleAndReport() {
		Menu looks = MenuScreen.createMenu(0, 3, -1);
		looks.addChoice(0, "Colour", null, new String[] { "Red", "Blue", "Green" }, null, 501);
		looks.addChoice(1, "Type", null, new String[] { "A", "B" }, null, 500);
		looks.setSize(212, 150);
		looks.reset();
		key(looks, 54, 0, 1, 501);
		assertEquals(1, looks.getChoice(0));
		key(looks, 52, 0, 1, 501);
		key(looks, 52, 0, 1, 501);
		assertEquals(2, looks.getChoice(0));
		key(looks, 56, 0, -1, 0);
		key(looks, 53, 0, 1, 500);
		assertEquals(1, looks.getChoice(1));
		key(looks, 53, 0, 1, 500);
		assertEquals(0, looks.getChoice(1));
	}

	/** The login screen (MenuScreen screen 83): a name by multi-tap, a 4-digit code, then its action. */
	@Test
	public void fieldsTakeTextAndTheActionReports() {
		Menu login = new Menu();
		login.init(0, 3, 0);
		login.addField(0, 0, "", "Name", null, 12, 0);
		login.addField(1, 3, "", "Code", null, 4, 0);
		login.addItem(2, 0, "Log in", null, 509);
		login.setSize(212, 200);
		login.enableScroll();
		login.reset();
		assertTrue(login.hasInput());
		login.setInputActive(true);
		key(login, 53, 0, -1, 0);
		key(login, 53, 0, -1, 0);
		login.update(1500);
		key(login, 53, 0, -1, 0);
		key(login, 50, 0, -1, 0);
		assertEquals("kja", login.getFieldText(0));
		key(login, 42, 0, -1, 0);
		assertEquals("kj", login.getFieldText(0));
		login.select(1);
		int[] keys = { 49, 97, 50, 51, 52, 53 };
		for (int i = 0; i < keys.length; i++)
			key(login, keys[i], 0, -1, 0);
		assertEquals("1234", login.getFieldText(1));
		login.select(2);
		key(login, 53, 0, 1, 509);
	}

	/** DCDots' demo text: lines fit the width, and a "\n" pair starts a new line. */
	@Test
	public void wrapTextFitsTheWidth() {
		Font font = Device.getFont(32, 0, 8);
		int w = font.stringWidth("one two");
		String[] lines = Menu.wrapText("one two three\\nfour fiveandsixandseven", font, w);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= w);
			all.append(lines[i].trim()).append('|');
		}
		assertEquals("one two|three|four|", all.toString().substring(0, 19));
		assertTrue(all.toString().replace("|", "").endsWith("fiveandsixandseven"));
	}
}
