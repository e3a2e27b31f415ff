import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list/form widget every screen is built from: numbered item slots (gaps allowed), a title,
 * text, image, sprite, choice and text-field items, multi-column rows and two soft keys of its own.
 * Keys go in as (code, type): type 0 a key press, 1 a release, 3 a soft-key command with code = the
 * command id. The result comes out of the next update(dt) as {kind, id}: kind 0 a soft-key
 * command, kind 1 an item or choice activated (id = the id given when it was added), or null.
 */
public class Menu {
	private static final int ITEM = 0, CHOICE = 1, FIELD = 2, ROW = 3;
	private static final int PAD = 4;
	static final String[] KEY_CHARS = { " 0", ".,?!-1", "abc2", "def3", "ghi4",
			"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	private static Font titleFont;
	private static Font textFont;
	// The widget shown last; goBack ends its text entry.
	private static Menu current;

	public int width;
	public int height;
	public int boxHeight;
	public int titleHeight;
	public int itemCount;
	public int selectedIndex;

	private TextFont font;
	private String title;
	private Image titleImage;
	private int titleStyle;
	private int[] softKeys = { -1, -1 };
	private boolean scrollBar;

	private int[] rowKind;
	private int[] itemType;
	private int[] ids;
	private int[] states;
	private String[] texts;
	private Image[][] icons;
	private Sprite[] sprites;
	private String[][] options;
	private int[] values;
	private int[] inputTypes;
	private int[] maxLengths;
	private int[][] colWidths;
	private int[][] colAligns;
	private String[][] cells;

	private String[][] lines;
	private int[] rowY;
	private int[] rowHeight;
	private int contentHeight;
	private int iconColumn;
	private int scroll;

	private boolean inputActive;
	private int lastKey = -1;
	private int keyTimer;
	private int keyPresses;
	private int blink;
	private int[] result;

	public final void init(int kind, int capacity, int flags) {
		itemCount = capacity;
		rowKind = new int[capacity];
		itemType = new int[capacity];
		ids = new int[capacity];
		states = new int[capacity];
		texts = new String[capacity];
		icons = new Image[capacity][];
		sprites = new Sprite[capacity];
		options = new String[capacity][];
		values = new int[capacity];
		inputTypes = new int[capacity];
		maxLengths = new int[capacity];
		colWidths = new int[capacity][];
		colAligns = new int[capacity][];
		cells = new String[capacity][];
		lines = new String[capacity][];
		rowY = new int[capacity];
		rowHeight = new int[capacity];
		for (int i = 0; i < capacity; i++)
			rowKind[i] = -1;
		title = null;
		titleImage = null;
		titleHeight = 0;
		softKeys[0] = softKeys[1] = -1;
		inputActive = false;
		result = null;
		setSelected(0);
		scroll = 0;
	}

	public final void setLayout(int kind, int capacity, int flags) {
		init(kind, capacity, flags);
	}

	public final void setTitle(String text, Image image, int style) {
		title = text;
		titleImage = image;
		titleStyle = style;
	}

	private void put(int idx, int rk, int type, String text, int id) {
		rowKind[idx] = rk;
		itemType[idx] = type;
		texts[idx] = text;
		ids[idx] = id;
		states[idx] = 0;
		icons[idx] = null;
		sprites[idx] = null;
		options[idx] = null;
		values[idx] = 0;
		cells[idx] = null;
	}

	/** type 0 a selectable entry reporting {1,id}; type 1 a static text or image row. */
	public final void addItem(int idx, int type, String text, Image[] icons, int id) {
		put(idx, ITEM, type, text, id);
		this.icons[idx] = icons;
	}

	public final void setItem(int idx, int type, String text, Image[] icons, int id) {
		addItem(idx, type, text, icons, id);
	}

	public final void addSpriteItem(int idx, int type, String text, Sprite icon, int id) {
		put(idx, ITEM, type, text, id);
		sprites[idx] = icon;
	}

	public final void setSpriteItem(int idx, int type, String text, Sprite icon, int id) {
		addSpriteItem(idx, type, text, icon, id);
	}

	/** A row cycling through options; each change reports {1,id}. */
	public final void setChoiceItem(int idx, String label, Image[] icons, String[] options,
			Image[] optionIcons, int id) {
		put(idx, CHOICE, 0, label, id);
		this.icons[idx] = icons;
		this.options[idx] = options;
	}

	public final void addChoice(int idx, String label, Image[] icons, String[] options,
			Image[] optionIcons, int id) {
		setChoiceItem(idx, label, icons, options, optionIcons, id);
	}

	public final void addSpriteChoice(int idx, String label, Sprite icon, String[] options,
			Image[] optionIcons, int id) {
		put(idx, CHOICE, 0, label, id);
		sprites[idx] = icon;
		this.options[idx] = options;
	}

	public final void setChoice(int idx, int value) {
		values[idx] = value;
	}

	public final int getChoice(int idx) {
		return values[idx];
	}

	public final int getValue(int idx) {
		return getChoice(idx);
	}

	/** A text-entry row: inputType 2 and 3 take digits only; the text is cut at maxLength. */
	public final void addField(int idx, int inputType, String text, String label,
			Image[] icons, int maxLength, int flag) {
		put(idx, FIELD, 0, label, -1);
		options[idx] = new String[] { text == null ? "" : text };
		inputTypes[idx] = inputType;
		maxLengths[idx] = maxLength;
	}

	public final String getFieldText(int idx) {
		return rowKind[idx] == FIELD ? options[idx][0] : "";
	}

	public final void setInputActive(boolean active) {
		inputActive = active;
		if (active && !isRow(selectedIndex, FIELD)) {
			for (int i = 0; i < itemCount; i++)
				if (rowKind[i] == FIELD) {
					select(i);
					break;
				}
		}
	}

	public final boolean hasInput() {
		for (int i = 0; i < itemCount; i++)
			if (rowKind[i] == FIELD)
				return true;
		return false;
	}

	/**
	 * A row of cells. Widths are percentages of the row, -1 shares what is left; an align with
	 * bit 1 centres the cell's content, bit 4 puts it on the right, else it sits on the left.
	 */
	public final void setRow(int row, int[] widths, int[] aligns, String[] cells, Image[] icons) {
		put(row, ROW, 0, null, -1);
		colWidths[row] = widths;
		colAligns[row] = aligns;
		this.cells[row] = cells;
		this.icons[row] = icons;
	}

	/** slot 0 the left soft key, 1 the right one; -1 means none. */
	public final void setSoftkey(int command, int slot) {
		softKeys[slot] = command;
	}

	public final void setSoftKey(int command, int slot) {
		setSoftkey(command, slot);
	}

	public final void addCommand(int command, int slot) {
		setSoftkey(command, slot);
	}

	public final void setFont(TextFont font) {
		this.font = font;
	}

	public final void setItemState(int idx, int state) {
		states[idx] = state;
	}

	public final void setItemIcon(int row, Sprite icon) {
		sprites[row] = icon;
	}

	/** Drops the mark icon of the items whose id is the given one. */
	public final void clearMark(int id) {
		for (int i = 0; i < itemCount; i++)
			if (rowKind[i] != -1 && ids[i] == id)
				sprites[i] = null;
	}

	public final void removeItem(int idx) {
		rowKind[idx] = -1;
		lines[idx] = null;
	}

	public final void dispose() {
		if (current == this)
			current = null;
		init(0, 0, 0);
	}

	/** Stores the size and lays the rows out. */
	public void setSize(int w, int h) {
		width = w;
		height = h;
		int inner = w - 2 * PAD;
		titleHeight = 0;
		if (title != null || titleImage != null) {
			titleHeight = lineHeight(true);
			if (titleImage != null)
				titleHeight = Math.max(titleHeight, titleImage.getHeight());
			if (titleStyle != 0)
				titleHeight += 2 * PAD;
		}
		iconColumn = 0;
		for (int i = 0; i < itemCount; i++)
			if (rowKind[i] != -1 && rowKind[i] != ROW && texts[i] != null)
				iconColumn = Math.max(iconColumn, iconWidth(i));
		int lh = lineHeight(false);
		int y = 0;
		for (int i = 0; i < itemCount; i++) {
			rowY[i] = y;
			rowHeight[i] = 0;
			if (rowKind[i] == -1)
				continue;
			int h2;
			if (rowKind[i] == ROW) {
				h2 = lh;
				for (int c = 0; icons[i] != null && c < icons[i].length; c++)
					if (icons[i][c] != null)
						h2 = Math.max(h2, icons[i][c].getHeight());
			} else {
				int textW = inner;
				if (itemType[i] == 0 && iconColumn > 0)
					textW -= iconColumn + PAD;
				lines[i] = texts[i] == null ? new String[0] : wrap(texts[i], plainFont(false), font, textW);
				h2 = Math.max(lines[i].length * lh, texts[i] == null ? iconHeight(i) : 0);
				if (itemType[i] == 0 && iconColumn > 0)
					h2 = Math.max(h2, iconHeight(i));
				if (rowKind[i] == CHOICE || rowKind[i] == FIELD)
					h2 += lh + 4;
			}
			rowHeight[i] = h2 + 4;
			y += rowHeight[i];
		}
		contentHeight = y;
		boxHeight = Math.min(h, titleHeight + (y > 0 ? y + 2 * PAD : 0));
		if (!isSelectable(selectedIndex))
			setSelected(next(-1, 1));
		scrollTo(selectedIndex);
	}

	public final void layout(int w, int h) {
		setSize(w, h);
	}

	/** Shrinks the box to its content. */
	public final void fitText() {
		setSize(width, height);
		height = boxHeight;
	}

	public final void layout() {
		fitText();
	}

	/** Draws a scroll bar when the rows are taller than the box. */
	public final void enableScroll() {
		scrollBar = true;
	}

	/** Makes this the current widget and shows its soft keys, when it has any. */
	public final void show() {
		current = this;
		if (softKeys[0] != -1 || softKeys[1] != -1) {
			Device.clearSoftKeys();
			// Device puts n 1 on the left soft key and n 3 on the right.
			for (int s = 0; s < 2; s++)
				if (softKeys[s] != -1)
					Device.setSoftKey(softKeys[s], s == 0 ? 1 : 3);
		}
	}

	public final void activate() {
		show();
	}

	/** Ends the text entry of the widget shown last. */
	public static void goBack() {
		if (current != null)
			current.inputActive = false;
	}

	public final void reset() {
		inputActive = false;
		scroll = 0;
		setSelected(next(-1, 1));
		scrollTo(selectedIndex);
	}

	public final void select(int row) {
		setSelected(row);
		scrollTo(row);
	}

	public final void keyEvent(int code, int type) {
		if (type == 3) {
			// Command 0 and the commands of type 1 act on the selected item, as fire does.
			if ((code == 0 || Device.getCommandType(code) == 1) && isSelectable(selectedIndex))
				fire();
			else
				result = new int[] { 0, code };
			return;
		}
		if (type != 0)
			return;
		if (inputActive && isRow(selectedIndex, FIELD) && edit(code))
			return;
		int k = Device.mapKey(code);
		if (k == Canvas.KEY_NUM2 || k == Canvas.KEY_NUM8)
			move(k == Canvas.KEY_NUM2 ? -1 : 1);
		else if (k == Canvas.KEY_NUM5)
			fire();
		else if ((k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) && isRow(selectedIndex, CHOICE))
			cycle(k == Canvas.KEY_NUM4 ? -1 : 1);
	}

	public final void handleKey(int code, int type) {
		keyEvent(code, type);
	}

	/** Advances timers and sprites; answers the result of the keys since the last call, or null. */
	public final int[] update(int dt) {
		if (keyTimer > 0 && (keyTimer -= dt) <= 0)
			lastKey = -1;
		blink += dt;
		for (int i = 0; i < itemCount; i++)
			if (rowKind[i] != -1 && sprites[i] != null)
				sprites[i].animate(dt);
		int[] r = result;
		result = null;
		return r;
	}

	/** Draws the contents with the box's top-left corner at (x, y); the caller draws the box. */
	public final void paint(Graphics g, int x, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		if (titleHeight > 0) {
			int tx = x + (width >> 1);
			if (titleImage != null) {
				g.drawImage(titleImage, x + PAD, y + (titleHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
				tx += titleImage.getWidth() >> 1;
			}
			if (title != null) {
				int ty = y + ((titleHeight - lineHeight(true)) >> 1);
				g.setColor(0);
				drawText(g, title, tx + 1, ty + 1, Graphics.HCENTER, true);
				g.setColor(0xFFFFFF);
				drawText(g, title, tx, ty, Graphics.HCENTER, true);
			}
		}
		int top = y + titleHeight + PAD;
		g.clipRect(x, y + titleHeight, width, height - titleHeight);
		int lh = lineHeight(false);
		for (int i = 0; i < itemCount; i++) {
			// Rows added since the last layout wait for the next one.
			if (rowKind[i] == -1 || rowHeight[i] == 0 || rowKind[i] != ROW && lines[i] == null)
				continue;
			int ry = top + rowY[i] - scroll;
			if (ry + rowHeight[i] < y || ry > y + height)
				continue;
			boolean sel = i == selectedIndex && isSelectable(i);
			if (sel) {
				g.setColor(0xFFFFFF);
				g.fillRect(x + 2, ry, width - 4, rowHeight[i]);
			}
			ry += 2;
			if (rowKind[i] == ROW) {
				paintRow(g, i, x + PAD, ry, width - 2 * PAD, rowHeight[i] - 4);
				continue;
			}
			// The upper part holds the icon and label; a choice or field adds a line below it.
			int part = rowHeight[i] - 4 - (rowKind[i] == ITEM ? 0 : lh + 4);
			int tx = x + PAD;
			int anchor = Graphics.LEFT;
			if (itemType[i] == 0 && iconColumn > 0) {
				paintIcon(g, i, sel, tx, ry + ((part - iconHeight(i)) >> 1));
				tx += iconColumn + PAD;
			} else if (texts[i] == null) {
				paintIcon(g, i, sel, x + ((width - iconWidth(i)) >> 1), ry);
			} else {
				tx = x + (width >> 1);
				anchor = Graphics.HCENTER;
			}
			g.setColor(states[i] == 1 ? 0x606060 : 0);
			int ly = ry + ((part - lines[i].length * lh) >> 1);
			for (int l = 0; l < lines[i].length; l++, ly += lh)
				drawText(g, lines[i][l], tx, ly, anchor, false);
			ry += part;
			if (rowKind[i] == CHOICE) {
				String o = options[i] == null || options[i].length == 0 ? "" : options[i][values[i]];
				drawText(g, "< " + o + " >", x + (width >> 1), ry + 2, Graphics.HCENTER, false);
			} else if (rowKind[i] == FIELD) {
				g.setColor(0xFFFFFF);
				g.fillRect(x + PAD, ry + 1, width - 2 * PAD, lh + 2);
				g.setColor(0);
				g.drawRect(x + PAD, ry + 1, width - 2 * PAD, lh + 2);
				String s = options[i][0];
				if (sel && inputActive && (blink / 500 & 1) == 0)
					s += "|";
				while (s.length() > 0 && textWidth(s) > width - 4 * PAD)
					s = s.substring(1);
				drawText(g, s, x + 2 * PAD, ry + 2, Graphics.LEFT, false);
			}
		}
		if (scrollBar && contentHeight > viewHeight()) {
			int vh = height - titleHeight;
			g.setColor(0x404040);
			g.fillRect(x + width - 3, y + titleHeight + vh * scroll / contentHeight, 2,
					Math.max(4, vh * viewHeight() / contentHeight));
		}
		g.setClip(cx, cy, cw, ch);
	}

	public final void draw(Graphics g, int x, int y) {
		paint(g, x, y);
	}

	private void paintRow(Graphics g, int i, int x, int y, int w, int h) {
		int n = cells[i] == null ? 0 : cells[i].length;
		int rest = w, shares = 0;
		for (int c = 0; c < n; c++)
			if (colWidths[i][c] < 0)
				shares++;
			else
				rest -= w * colWidths[i][c] / 100;
		rest = Math.max(0, rest);
		int cx = x;
		g.setColor(0);
		for (int c = 0; c < n; c++) {
			int cw = colWidths[i][c] < 0 ? rest / shares : w * colWidths[i][c] / 100;
			int a = colAligns[i][c];
			int ax = (a & 1) != 0 ? cx + (cw >> 1) : (a & 4) != 0 ? cx + cw : cx;
			int anchor = (a & 1) != 0 ? Graphics.HCENTER : (a & 4) != 0 ? Graphics.RIGHT : Graphics.LEFT;
			Image img = icons[i] == null ? null : icons[i][c];
			if (img != null)
				g.drawImage(img, ax, y + (h >> 1), anchor | Graphics.VCENTER);
			else if (cells[i][c] != null)
				drawText(g, cells[i][c], ax, y + ((h - lineHeight(false)) >> 1), anchor, false);
			cx += cw;
		}
	}

	private void paintIcon(Graphics g, int i, boolean sel, int x, int y) {
		if (sprites[i] != null) {
			sprites[i].draw(g, x + sprites[i].getAnchorX(), y + sprites[i].getAnchorY());
			return;
		}
		Image img = icon(i, sel);
		if (img != null)
			g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// Icons are {normal, selected, locked}; an image row has one image.
	private Image icon(int i, boolean sel) {
		Image[] set = icons[i];
		if (set == null || set.length == 0)
			return null;
		int s = states[i] == 1 ? 2 : sel ? 1 : 0;
		return s < set.length && set[s] != null ? set[s] : set[0];
	}

	private int iconWidth(int i) {
		if (sprites[i] != null)
			return sprites[i].getWidth();
		Image img = icon(i, false);
		return img == null ? 0 : img.getWidth();
	}

	private int iconHeight(int i) {
		if (sprites[i] != null)
			return sprites[i].getHeight();
		Image img = icon(i, false);
		return img == null ? 0 : img.getHeight();
	}

	private boolean isRow(int i, int rk) {
		return i >= 0 && i < itemCount && rowKind[i] == rk;
	}

	private boolean isSelectable(int i) {
		return i >= 0 && i < itemCount && rowKind[i] != -1 && (rowKind[i] != ITEM || itemType[i] == 0);
	}

	private void setSelected(int i) {
		selectedIndex = i;
	}

	// The next selectable row from i in direction dir, or -1.
	private int next(int i, int dir) {
		for (i += dir; i >= 0 && i < itemCount; i += dir)
			if (isSelectable(i))
				return i;
		return -1;
	}

	private int viewHeight() {
		return height - titleHeight - 2 * PAD;
	}

	private void scrollTo(int i) {
		int max = Math.max(0, contentHeight - viewHeight());
		if (isSelectable(i)) {
			// The first selectable row also shows the rows above it.
			int top = next(i, -1) == -1 ? 0 : rowY[i];
			if (top < scroll)
				scroll = top;
			if (rowY[i] + rowHeight[i] > scroll + viewHeight())
				scroll = rowY[i] + rowHeight[i] - viewHeight();
		}
		scroll = Math.max(0, Math.min(scroll, max));
	}

	// Moves to the next selectable row, else scrolls, else wraps round.
	private void move(int dir) {
		int n = next(selectedIndex, dir);
		int max = Math.max(0, contentHeight - viewHeight());
		if (n != -1) {
			select(n);
		} else if (dir < 0 ? scroll > 0 : scroll < max) {
			scroll = Math.max(0, Math.min(max, scroll + dir * 2 * lineHeight(false)));
		} else if ((n = next(dir < 0 ? itemCount : -1, dir)) != -1) {
			select(n);
		}
	}

	private void fire() {
		int i = selectedIndex;
		if (isRow(i, CHOICE))
			cycle(1);
		else if (isRow(i, FIELD))
			inputActive = !inputActive;
		else if (isRow(i, ITEM) && itemType[i] == 0)
			result = new int[] { 1, ids[i] };
	}

	private void cycle(int dir) {
		int i = selectedIndex;
		int n = options[i] == null ? 0 : options[i].length;
		if (n > 0)
			values[i] = (values[i] + dir + n) % n;
		result = new int[] { 1, ids[i] };
	}

	// Text entry on the selected field: digit keys type (several presses cycle through the key's
	// letters), '*', clear and backspace delete, other characters are typed as they come.
	private boolean edit(int code) {
		int i = selectedIndex;
		String s = options[i][0];
		boolean digits = inputTypes[i] == 2 || inputTypes[i] == 3;
		if (code == Canvas.KEY_STAR || code == -8 || code == 8) {
			if (s.length() > 0)
				s = s.substring(0, s.length() - 1);
			lastKey = -1;
		} else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9 && !digits) {
			String keys = KEY_CHARS[code - Canvas.KEY_NUM0];
			if (code == lastKey && s.length() > 0) {
				keyPresses++;
				s = s.substring(0, s.length() - 1);
			} else {
				keyPresses = 0;
				if (s.length() >= maxLengths[i])
					return true;
			}
			s += keys.charAt(keyPresses % keys.length());
			lastKey = code;
			keyTimer = 1000;
		} else if (code >= 32 && (!digits || code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)) {
			if (s.length() < maxLengths[i])
				s += (char) code;
			lastKey = -1;
		} else {
			return false;
		}
		options[i][0] = s;
		return true;
	}

	private TextFont font(boolean forTitle) {
		return forTitle ? null : font;
	}

	private Font plainFont(boolean forTitle) {
		Font f = forTitle && titleFont != null ? titleFont : textFont;
		return f != null ? f : Font.getDefaultFont();
	}

	private int lineHeight(boolean forTitle) {
		return font(forTitle) != null ? font.getHeight() : plainFont(forTitle).getHeight();
	}

	private int textWidth(String s) {
		return font != null ? font.stringWidth(s) : plainFont(false).stringWidth(s);
	}

	private void drawText(Graphics g, String s, int x, int y, int anchor, boolean forTitle) {
		if (font(forTitle) != null) {
			font.drawText(g, s, x, y, anchor | Graphics.TOP);
		} else {
			g.setFont(plainFont(forTitle));
			g.drawString(s, x, y, anchor | Graphics.TOP);
		}
	}

	/** Splits text into lines no wider than maxWidth; a newline or a "\n" pair breaks a line. */
	public static String[] wrapText(String text, Font f, int maxWidth) {
		return wrap(text, f, null, maxWidth);
	}

	private static String[] wrap(String text, Font f, TextFont tf, int maxWidth) {
		java.util.Vector out = new java.util.Vector();
		StringBuffer line = new StringBuffer();
		int n = text.length();
		int i = 0;
		while (i <= n) {
			boolean brk = i == n || text.charAt(i) == '\n';
			boolean esc = !brk && text.charAt(i) == '\\' && i + 1 < n && text.charAt(i + 1) == 'n';
			if (brk || esc) {
				out.addElement(line.toString());
				line.setLength(0);
				i += esc ? 2 : 1;
				continue;
			}
			// Collect the next word with its leading spaces.
			int j = i;
			while (j < n && text.charAt(j) == ' ')
				j++;
			while (j < n && text.charAt(j) != ' ' && text.charAt(j) != '\n'
					&& !(text.charAt(j) == '\\' && j + 1 < n && text.charAt(j + 1) == 'n'))
				j++;
			String word = text.substring(i, j);
			String tried = line.toString() + word;
			if (line.length() > 0 && width(tried, f, tf) > maxWidth) {
				out.addElement(line.toString());
				line.setLength(0);
				word = word.trim();
			}
			// A word wider than a line is cut where it no longer fits.
			while (word.length() > 1 && width(line.toString() + word, f, tf) > maxWidth) {
				int k = word.length() - 1;
				while (k > 1 && width(word.substring(0, k), f, tf) > maxWidth)
					k--;
				out.addElement(word.substring(0, k));
				word = word.substring(k);
			}
			line.append(word);
			i = j;
		}
		String[] r = new String[out.size()];
		out.copyInto(r);
		return r;
	}

	private static int width(String s, Font f, TextFont tf) {
		return tf != null ? tf.stringWidth(s) : f.stringWidth(s);
	}

	public static void setTitleFont(Font f) {
		titleFont = f;
	}

	public static void setTextFont(Font f) {
		textFont = f;
	}

	/** Vertical gradient from topColor to bottomColor in bands of step pixels. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor,
			int bottomColor, int step) {
		if (step < 1)
			step = 1;
		for (int dy = 0; dy < h; dy += step) {
			int c = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = topColor >> shift & 0xFF, b = bottomColor >> shift & 0xFF;
				c |= (a + (b - a) * dy / Math.max(1, h - 1)) << shift;
			}
			g.setColor(c);
			g.fillRect(x, y + dy, w, Math.min(step, h - dy));
		}
	}

	public static void fillGradientBox(Graphics g, int x, int y, int w, int h, int topColor,
			int bottomColor, int step) {
		fillGradient(g, x, y, w, h, topColor, bottomColor, step);
	}
}
