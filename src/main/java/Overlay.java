import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the interstitial ad placement (not the ad service): it never has an ad to show, so
 * show answers false and the game goes straight on.
 */
public class Overlay {
	public boolean show(int placement) {
		return false;
	}

	public int update(int dt) {
		return 1;
	}

	public void paint(Graphics g) {
	}

	public void handleKey(int key, int type) {
	}
}
