import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ServerRequest's name for the Menu widget: the same widget under the member names it calls.
 */
public class Form extends Menu {
	public int panelWidth;
	public int panelHeight;

	public final void addText(String text, Image image, int style) {
		setTitle(text, image, style);
	}

	public final void addItem(int idx, int type, String text, Sprite icon, int id) {
		addSpriteItem(idx, type, text, icon, id);
	}

	public final void setAlign(int command, int slot) {
		setSoftkey(command, slot);
	}

	public final void onPointer(int code, int type) {
		keyEvent(code, type);
	}

	// layout() lays out through setSize too.
	public void setSize(int w, int h) {
		super.setSize(w, h);
		panelWidth = width;
		panelHeight = boxHeight;
	}

	public static void paintPanel(Graphics g, int x, int y, int w, int h, int topColor,
			int bottomColor, int step) {
		fillGradient(g, x, y, w, h, topColor, bottomColor, step);
	}
}
