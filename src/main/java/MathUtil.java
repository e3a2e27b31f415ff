import javax.microedition.lcdui.Graphics;

/**
 * Static maths and drawing helpers of the world map: random numbers and the panel frame are
 * GameBase's, and fixed point keeps 8 fraction bits.
 */
public class MathUtil {
	/** Text ids of the absence the daily tip names, for at least {1, 2, 7, 30} days. */
	private static final int[][] DAY_TEXTS = { { 30, 591 }, { 7, 590 }, { 2, 589 }, { 1, 588 } };

	public static int random() {
		return GameBase.randomValue();
	}

	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		GameBase.drawFrame(g, x, y, width, height);
	}

	public static int toFixed(int value) {
		return value << 8;
	}

	public static int fromFixed(int value) {
		return value >> 8;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 8);
	}

	/** Hook after the settings screen is built or used; nothing on this device needs it. */
	public static void refresh() {
	}

	/** The text id naming an absence of that many days, or -1 for none. */
	public static int daysTextId(int days) {
		for (int i = 0; i < DAY_TEXTS.length; i++)
			if (days >= DAY_TEXTS[i][0])
				return DAY_TEXTS[i][1];
		return -1;
	}
}
