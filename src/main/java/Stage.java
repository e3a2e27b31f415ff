import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world map: the cafe. A grid of 24x12 pixel tiles, 110 object rows { type, x, y } in world
 * pixels, a table of spots the camera visits, and the cafe's members as Creatures seated on the
 * seat objects (types 1-3, and 45-47 facing left). Member 0 is always DCDots.player. The layout
 * is read from the resource /world.txt; the cafe's own state goes to the "data" record through
 * save(DataOutputStream) and load(DataInputStream).
 */
public final class Stage {
	private static final int OBJECT_COUNT = 110;
	private static int[] spriteTable = new int[0];

	public boolean hintShown;
	private boolean alert;
	public boolean registered;
	public int pendingCount;
	public int creatureCount;
	private Creature[] creatures = new Creature[0];
	public String ownerName = "";
	public String cafeCode = "";
	public int stars = 1;
	public int level = 1;
	public int score;
	public int baseScore;
	public boolean introPending = true;
	public boolean showWelcome;
	public byte[] markers = new byte[OBJECT_COUNT * 2];
	public int[][] objects = new int[OBJECT_COUNT][3];
	public int widthTiles, heightTiles;
	private byte[] tileMap = new byte[0];
	private int[][] spots = new int[0][];
	private Image tileset;
	private Sprite[] sprites;

	public final boolean hasAlert(boolean any) {
		return alert;
	}

	public final void setAlert(boolean on) {
		alert = on;
	}

	public final boolean isRegistered() {
		return registered;
	}

	public final int getScore() {
		return score;
	}

	/**
	 * Reads the layout and seats every member, the player first.
	 */
	public final void load(Sprite[] sprites, Image bg) {
		this.sprites = sprites;
		tileset = bg;
		readLayout();
		setCreatureCount(Math.max(creatureCount, 1));
		for (int i = 0; i < creatureCount; i++) {
			Creature c = getCreature(i);
			c.stage = this;
			c.sprites = sprites;
		}
		seat();
	}

	private void readLayout() {
		String text = "";
		try {
			text = new String(Device.readAll(Stage.class.getResourceAsStream("/world.txt")), "UTF-8");
		} catch (Exception e) {
		}
		objects = new int[OBJECT_COUNT][3];
		int[][] spotRows = new int[32][];
		int spotTotal = 0;
		int objectTotal = 0;
		int tileRow = 0;
		int[] table = new int[64];
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			if (line.startsWith("row")) {
				String cells = line.substring(3).trim();
				for (int x = 0; x < widthTiles && x < cells.length() && tileRow < heightTiles; x++)
					tileMap[tileRow * widthTiles + x] = (byte) Character.digit(cells.charAt(x), 36);
				tileRow++;
				continue;
			}
			int[] v = numbers(line);
			if (line.startsWith("size")) {
				widthTiles = v[0];
				heightTiles = v[1];
				tileMap = new byte[widthTiles * heightTiles];
			} else if (line.startsWith("object") && objectTotal < OBJECT_COUNT) {
				objects[objectTotal++] = new int[] { v[0], v[1], v[2] };
			} else if (line.startsWith("spot") && spotTotal < spotRows.length) {
				spotRows[spotTotal++] = new int[] { v[0], v[1] };
			} else if (line.startsWith("sprite") && v[0] < table.length) {
				table[v[0]] = v[1];
			}
		}
		spots = new int[spotTotal][];
		System.arraycopy(spotRows, 0, spots, 0, spotTotal);
		spriteTable = table;
	}

	private static int[] numbers(String line) {
		int[] v = new int[3];
		int n = 0;
		int i = 0;
		while (i < line.length() && n < 3) {
			char c = line.charAt(i);
			if (c == '-' || (c >= '0' && c <= '9')) {
				int j = i + 1;
				while (j < line.length() && line.charAt(j) >= '0' && line.charAt(j) <= '9')
					j++;
				v[n++] = Integer.parseInt(line.substring(i, j));
				i = j;
			} else {
				i++;
			}
		}
		return v;
	}

	/**
	 * Gives each member without a seat the next free seat object; seats run out only past the
	 * layout's seat count, and then members share seats from the first.
	 */
	private void seat() {
		boolean[] taken = new boolean[OBJECT_COUNT];
		for (int i = 0; i < creatureCount; i++)
			if (isSeat(creatures[i].seat) && !taken[creatures[i].seat])
				taken[creatures[i].seat] = true;
			else
				creatures[i].seat = -1;
		for (int i = 0; i < creatureCount; i++) {
			if (creatures[i].seat != -1)
				continue;
			int free = -1;
			for (int r = 0; r < OBJECT_COUNT && free == -1; r++)
				if (isSeat(r) && !taken[r])
					free = r;
			for (int r = 0; r < OBJECT_COUNT && free == -1; r++)
				if (isSeat(r))
					free = r;
			if (free != -1) {
				taken[free] = true;
				creatures[i].seat = free;
			}
		}
	}

	private boolean isSeat(int row) {
		if (row < 0 || row >= OBJECT_COUNT)
			return false;
		int t = objects[row][0];
		return (t >= 1 && t <= 3) || (t >= 45 && t <= 47);
	}

	public final void setCreatureCount(int n) {
		if (n > creatures.length) {
			Creature[] grown = new Creature[n];
			System.arraycopy(creatures, 0, grown, 0, creatures.length);
			creatures = grown;
		}
		creatures[0] = DCDots.player;
		for (int i = 1; i < n; i++) {
			if (creatures[i] == null)
				creatures[i] = new Creature();
			creatures[i].stage = this;
			creatures[i].sprites = sprites;
		}
		creatureCount = n;
		seat();
	}

	public final Creature getCreature(int i) {
		if (i == 0)
			return DCDots.player;
		return creatures[i];
	}

	public final String getCreatureTitle(int i) {
		String title = getCreature(i).name;
		return title == null ? getCreature(i).getLabel() : title;
	}

	public final int getCreatureX(int i) {
		int seat = getCreature(i).seat;
		return seat < 0 ? getSpotX(0) : objects[seat][1];
	}

	public final int getCreatureY(int i) {
		int seat = getCreature(i).seat;
		return seat < 0 ? getSpotY(0) : objects[seat][2];
	}

	public final boolean isFlipped(int i) {
		int seat = getCreature(i).seat;
		return seat >= 0 && objects[seat][0] >= 45 && objects[seat][0] <= 47;
	}

	public final int getSpotX(int i) {
		return i < spots.length ? spots[i][0] : widthTiles * 12;
	}

	public final int getSpotY(int i) {
		return i < spots.length ? spots[i][1] : heightTiles * 6;
	}

	public static int spriteIndex(int type) {
		return type >= 0 && type < spriteTable.length ? spriteTable[type] : 0;
	}

	/**
	 * Advances the members' animations. The map is only animated once the first-visit tour is
	 * over, so the tour is no longer pending.
	 */
	public final void animate(int dt) {
		introPending = false;
		for (int i = 0; i < creatureCount; i++)
			getCreature(i).addTicks(dt);
	}

	/**
	 * Seats new members, and keeps the cafe in the "data" record.
	 */
	public final void save() {
		seat();
		DCDots.saveData();
	}

	/**
	 * Draws the viewport w x h at (x, y) from world pixel (srcX, srcY). Tile n of the grid is
	 * cell n of the tileset image, read left to right in 24x12 cells.
	 */
	public final void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
		g.setColor(12285730);
		g.fillRect(x, y, w, h);
		int columns = tileset == null ? 0 : tileset.getWidth() / 24;
		int cells = columns * (tileset == null ? 0 : tileset.getHeight() / 12);
		if (cells == 0)
			return;
		for (int ty = Math.max(srcY / 12, 0); ty < heightTiles && ty * 12 - srcY < h; ty++) {
			for (int tx = Math.max(srcX / 24, 0); tx < widthTiles && tx * 24 - srcX < w; tx++) {
				int t = tileMap[ty * widthTiles + tx];
				if (t < 0 || t >= cells)
					continue;
				g.drawRegion(tileset, (t % columns) * 24, (t / columns) * 12, 24, 12, 0,
						x + tx * 24 - srcX, y + ty * 12 - srcY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Writes the cafe and its members other than the player (DCDots writes the player).
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeBoolean(registered);
		out.writeUTF(ownerName == null ? "" : ownerName);
		out.writeUTF(cafeCode == null ? "" : cafeCode);
		out.writeInt(stars);
		out.writeInt(level);
		out.writeInt(score);
		out.writeInt(baseScore);
		out.writeInt(pendingCount);
		out.writeBoolean(hintShown);
		out.writeBoolean(alert);
		out.writeBoolean(introPending);
		out.writeBoolean(showWelcome);
		out.write(markers);
		out.writeInt(creatureCount);
		for (int i = 0; i < creatureCount; i++) {
			Creature c = getCreature(i);
			out.writeInt(c.seat);
			if (i == 0)
				continue;
			if (c.name == null)
				c.name = "";
			c.save(out);
		}
	}

	public final void load(DataInputStream in) throws IOException {
		registered = in.readBoolean();
		ownerName = in.readUTF();
		cafeCode = in.readUTF();
		stars = in.readInt();
		level = in.readInt();
		score = in.readInt();
		baseScore = in.readInt();
		pendingCount = in.readInt();
		hintShown = in.readBoolean();
		alert = in.readBoolean();
		introPending = in.readBoolean();
		showWelcome = in.readBoolean();
		in.readFully(markers);
		int n = in.readInt();
		creatures = new Creature[n];
		creatureCount = n;
		for (int i = 0; i < n; i++) {
			Creature c = i == 0 ? DCDots.player : new Creature();
			creatures[i] = c;
			c.seat = in.readInt();
			if (i > 0)
				c.load(in);
		}
	}
}
