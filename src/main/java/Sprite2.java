/*
 * Keeps a fixed-size pool of sprites that show an image, a stack of frames or a line of text, and
 * that can animate, blink, step through frame sequences and move toward a target. init must run
 * before any sprite is built, since each constructor registers itself in the static array that
 * updateAll walks. drawAll paints the per-column linked lists built by moveToCell, offset by a
 * camera centred on focus, then paints the overlays from pushOverlay with no offset. A mode can
 * start at once or wait until focus's box contains focus's own target point.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
	public static Sprite2[] sprites; public static int spriteCount;
	public int[] pos; public int[] minPos; public int[] maxPos; public int[] speed; public int[] size;
	public int[] halfSize; public int timeRemainder; public boolean bounded; public int[] target;
	/**
	 * cells[0][c] is the head and cells[1][c] the tail of column c's list, linked through next;
	 * cell is the sprite's column, or -1.
	 */
	public int cell; public Sprite2 next; public static Sprite2 overlayHead; public static Sprite2[][] cells; public static int cellColumns;
	public int endAction;
	
	public int kind;
	public Glyph image;
	public Glyph[] frames; public int frameCount;
	public String text; public int color;
	
	public boolean visible; public int boundsMode;
	public boolean looping;
	/**
	 * flags are indexed by mode: 0 image animation, 1 blink, 2 frame sequence, 3 movement, 4 eased
	 * movement.
	 */
	public boolean[] flags; public int duration; public int timer; public int elapsed;
	public int[] sequence; public int seqIndex; public int seqLength;
	public int pendingMode; public int pendingState;
	public static Sprite2 focus; public static boolean cullEnabled; public static boolean active;

	/**
	 * Allocates only what is still null, so repeated calls keep the existing pool and columns and
	 * ignore new sizes.
	 */
	public static void init(int maxSprites, int columns) {
		if (sprites == null) {
			sprites = new Sprite2[maxSprites];
			spriteCount = 0;
		}
		if (cells == null) {
			cells = new Sprite2[2][columns];
			cellColumns = columns;
		}
	}

	/**
	 * After this, init must be called again before any sprite is constructed, because the pool is
	 * gone.
	 */
	public static void destroyAll() {
		if (sprites != null) {
			for (int i = sprites.length - 1; i > -1; i--) {
				Sprite2 sprite = sprites[i];
				if (sprite != null) {
					if (sprite.image != null)
						sprite.image.release();
					if (sprite.frames != null) {
						for (int j = sprite.frames.length - 1; j > -1; j--)
							sprite.frames[j].release();
					}
				}
			}
			sprites = null;
			spriteCount = 0;
		}
		overlayHead = null;
		cells = (Sprite2[][])null;
		cellColumns = 0;
	}

	/**
	 * Each reset sets the sprite's cell to -1 as the columns are cleared, so moveToCell won't try
	 * to unlink it from an emptied list. focus becomes null and must be set again before drawAll
	 * runs while active.
	 */
	public static void resetAll() {
		for (int i = 0; i < spriteCount; i++)
			sprites[i].reset();
		
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < cellColumns; col++)
				cells[row][col] = null;
		}

		overlayHead = null;
		active = true;
		focus = null;
		cullEnabled = false;
	}
	
	public static void updateAll(int elapsed) {
		for (int i = 0; i < spriteCount; i++)
			sprites[i].update(elapsed);
	}

	public static void drawAll(Graphics g) {
		if (active) {
			// The camera puts focus at its half-size point: with focus x 200 and half-width 120,
			// camX is -80, so a sprite at x 250 is drawn at 170.
			int camX = -focus.pos[0] + focus.halfSize[0];
			int camY = -focus.pos[1] + focus.halfSize[1];

			for (int col = 0; col < cellColumns; col++) {
				Sprite2 sprite = cells[0][col];
				while (sprite != null) {
					sprite.paint(g, camX, camY);
					sprite = sprite.next;
				}
			}

			Sprite2 overlay = overlayHead;
			while (overlay != null) {
				overlay.paint(g, 0, 0);
				overlay = overlay.next;
			}
		}
	}

	/**
	 * Moving to the current cell does nothing, even with a different group. Group 0 puts the
	 * sprite at the head, where it is drawn first and later sprites cover it; any other group
	 * appends it at the tail, where it is drawn last.
	 */
	public static void moveToCell(int group, int targetCell, Sprite2 sprite) {
	
		if (sprite.cell != targetCell ) {
			if (sprite.cell != -1) {
				// Remove from previous cell
				Sprite2 current = cells[0][sprite.cell];
				if (current != sprite) {
					while (current != null && current.next != sprite)
						current = current.next;
					if (current != null) current.next = sprite.next;
					// Removing the last sprite of the list makes the one before it the tail.
					if (cells[1][sprite.cell] == sprite) cells[1][sprite.cell] = current;
				} else {
					// If it was the only sprite, the tail keeps pointing at it until the next
					// insertion here, which finds a null head and resets both ends.
					cells[0][sprite.cell] = cells[0][sprite.cell].next;
				}
			}
			
			// Insert into new cell
			if (cells[0][targetCell] == null) {
				// The sprite is both head and tail, and ends the list.
				sprite.next = null;
				cells[0][targetCell] = sprite;
				cells[1][targetCell] = sprite;
			} else if (group == 0) {
				// Insert at head
				sprite.next = cells[0][targetCell];
				cells[0][targetCell] = sprite;
			} else {
				// Insert at tail
				sprite.next = null;
				cells[1][targetCell].next = sprite;
				cells[1][targetCell] = sprite;
			}
			sprite.cell = targetCell;
		}
	}

	public static void pushOverlay(Sprite2 overlay) {
		// New overlays go first, so the latest one is painted beneath earlier ones; the list
		// empties only through resetAll or destroyAll.
		overlay.next = overlayHead;
		overlayHead = overlay;
	}

	public Sprite2() {
		pos = new int[2];
		minPos = new int[2];
		maxPos = new int[2];
		speed = new int[2];
		size = new int[2];
		halfSize = new int[2];
		target = new int[2];
		flags = new boolean[5];
		// Throws ArrayIndexOutOfBoundsException once the pool set by init is full, and
		// NullPointerException before init.
		sprites[spriteCount] = this;
		spriteCount++;
		frames = null;
		frameCount = 0;
		kind = 0;
		reset();
	}
	
	public Sprite2(Glyph[] indexedFrames) {
		this();
		frames = indexedFrames;
		frameCount = indexedFrames.length;
		int[] maxSize = {0, 0};
		// Size is the largest width and the largest height over all frames, since paint draws
		// every frame at the same point.
		for (int i = 0; i < frameCount; i++) { 
			if (frames[i].getWidth() > maxSize[0])
				maxSize[0] = frames[i].getWidth();
			if (frames[i].getHeight() > maxSize[1])
				maxSize[1] = frames[i].getHeight();
		}
		setSize(maxSize[0], maxSize[1]);
	}

	private void reset() {
		next = null;
		clearFlags();
		bounded = false;
		visible = false;
		boundsMode = 0;
		cell = -1;
	}

	public final void setImage(short[][] pixels, boolean looping) {
		image = new Glyph(pixels, looping);
		this.looping = looping;
		// Only a looping image starts animating here.
		if (looping) flags[0] = true;
		kind = 1;
		setSize(image.getWidth(), image.getHeight());
	}
	
	public final void setText(String sprite, int posX, int posY, int textColor) {
		kind = 3;
		text = sprite;
		// Measured with the same soundA font that paint uses, so the box matches the drawn text.
		setSize(MenuController.soundA.stringWidth(sprite), MenuController.soundA.getHeight());
		setPosition(posX, posY);
		color = textColor;
	}
	
	public final void setSize(int w, int h) {
		size[0] = w; size[1] = h;
		halfSize[0] = size[0] >> 1; halfSize[1] = size[1] >> 1;
	}

	public final void setPositionOffset(int x, int y) {
		// pos holds the centre, so this takes a top-left corner: x 10 with width 40 stores 30.
		pos[0] = x + halfSize[0]; pos[1] = y + halfSize[1];
	}

	public final void copyPosition(Sprite2 other) {
		pos[0] = other.pos[0]; pos[1] = other.pos[1];
	}
	
	public final void setPosition(int x, int y) {
		pos[0] = x; pos[1] = y;
	}

	private boolean containsPoint(int x, int y) {
		// Inclusive box test on squared distances: with halfSize 10, a point 10 away on both axes
		// still counts as inside.
		int dx = pos[0] - x;
		if (dx * dx <= halfSize[0] * halfSize[0]) {
			int dy = pos[1] - y;
			if (dy * dy <= halfSize[1] * halfSize[1])
				return true;
			return false;
		} return false;
	}

	public final boolean isOnScreen(Sprite2 other) {
		// Both corners of other must lie in this sprite's box; boundsMode 1 reads other's pos as
		// its top-left corner, otherwise as its centre.
		if (other.boundsMode == 1) {
			if (containsPoint(other.pos[0], other.pos[1]) && containsPoint(other.pos[0] + other.size[0], other.pos[1] + other.size[1]))
				return true;
			return false;
		}
		
		if (containsPoint(other.pos[0] - other.halfSize[0], other.pos[1] - other.halfSize[1]) && containsPoint(other.pos[0] + other.halfSize[0], other.pos[1] + other.halfSize[1]))
			return true;
		return false;
	}

	public final boolean isRectOnScreen(int x, int y, int w, int h, int boundsMode) {
		// In mode 1, x and y are a top-left corner and w and h are full sizes; otherwise x and y
		// are a centre and w and h are half extents.
		if (boundsMode == 1) {
			if (containsPoint(x, y) && containsPoint(x + w, y + h))
				return true;
			return false;
		}
		
		if (containsPoint(x - w, y - h) && containsPoint(x + w, y + h))
			return true;
		return false;
	}

	private void update(int elapsed) {
		if (flags[0]) {
			image.update(elapsed);
			if (!looping && image.isFinished()) {
				flags[0] = false;
				onAnimationEnd();
			}
		}

		// A deferred start fires only for pending state 2, once focus's box contains focus's own
		// target; mode 0 also rewinds the image to frame 0.
		if (pendingState == 2 && focus.containsPoint(focus.target[0], focus.target[1])) {
			if (pendingMode == 0) 
				image.setFrame(0);
			
			flags[pendingMode] = true;
			visible = true;
			pendingState = 0;
		}
		
		// timer must drop below zero to fire: with duration 100 and 50 per update, it goes 50, 0,
		// then -50 on the third update. The elapsed parameter shadows the field, so the running
		// total lives in this.elapsed.
		if ((flags[1] || flags[2]) && duration > 0) {
			this.elapsed += elapsed;
			timer -= elapsed;
			if (timer < 0) {
				timer = duration;
				if (flags[1]) {
					visible = !visible;
				} else {
					// Wraps back to the first entry; a negative entry hides the sprite for that
					// step.
					seqIndex = (seqIndex + 1) % seqLength;
					if (sequence[seqIndex] < 0) {
						visible = false;
					} else {
						if (!visible) 
							visible = true;
						
						image.setFrame(sequence[seqIndex]);
					}
				}
			}
		}

		// Movement advances in steps of 100 time units; the rest carries over
		int ticks = (elapsed + timeRemainder) / 100;
		// Example: elapsed 250 with a remainder of 30 gives 2 ticks and leaves 80.
		timeRemainder += elapsed - (ticks * 100);
		if (ticks > 0 && flags[3]) {
			for (int axis = 0; axis < 2; axis++) {
				if (speed[axis] != 0) {
					// Eased movement ignores ticks and closes half the gap plus one per update, so
					// 0 toward 10 goes 6, 9, 10 without overshooting; speed only needs to be
					// non-zero, which startMoveTo ensures.
					if (flags[4]) {
						if (target[axis] > pos[axis]) pos[axis] += ((target[axis] - pos[axis]) >> 1) + 1;
						if (target[axis] < pos[axis]) pos[axis] -= ((pos[axis] - target[axis]) >> 1) + 1;
					} else {
						pos[axis] += speed[axis] * ticks;
					}

					// Reaching or passing the target snaps to it and zeroes that axis's speed; an
					// axis with speed 0 stays put except for the bounds clamp.
					if (speed[axis] < 0) {
						if (pos[axis] <= target[axis]) {
							pos[axis] = target[axis];
							speed[axis] = 0;
						}
					} else {
						if (pos[axis] >= target[axis]) {
							pos[axis] = target[axis];
							speed[axis] = 0;
						}
					}
				}

				if (bounded) {
					if (pos[axis] < minPos[axis])
						pos[axis] = minPos[axis];
					else if (pos[axis] > maxPos[axis])
						pos[axis] = maxPos[axis];
				}
			}
			
			// The end of movement is only checked on updates with at least one tick.
			if (speed[0] == 0 && speed[1] == 0) {
				flags[3] = false;
				onAnimationEnd();
			}
		}
	}

	private void onAnimationEnd() {
		// endAction above 0 passes the sprite to Dispatcher, -1 hides it, and 0 does nothing.
		if (endAction > 0) {
			Dispatcher.onSpriteEnd(this);
			return;
		}
		if (endAction == -1) visible = false;
	}

	public final void setBoundsFrom(Sprite2 other) {
		setBounds(other.pos[0] - other.halfSize[0], other.pos[1] - other.halfSize[1], other.size[0], other.size[1]);
	}

	private void setBounds(int minX, int minY, int w, int h) {
		// Computes the range of centres that keeps the sprite inside the box: x 0, width 100 and
		// sprite width 20 give 10 to 90. A sprite at least as wide as the box is pinned to its
		// centre.
		if (size[0] < w) {
			minPos[0] = minX + halfSize[0];
			maxPos[0] = minX + w - halfSize[0];
		} else {
			minPos[0] = minX + (w >> 1);
			maxPos[0] = minPos[0];
		}
		
		if (size[1] < h) {
			minPos[1] = minY + halfSize[1];
			maxPos[1] = minY + h - halfSize[1];
		} else {
			minPos[1] = minY + (h >> 1);
			maxPos[1] = minPos[1];
		}
		bounded = true;
	}

	/**
	 * Stops a blink and leaves the sprite shown, or else ends a sequence on its first frame.
	 */
	public final void advance() {
		if (flags[1]) {
			stopTimer();
			return;
		}
		if (flags[2]) playFrame(sequence[0]);
	}

	private void clearFlags() {
		for (int i = 0; i < 5; i++) 
			flags[i] = false; 
		pendingState = 0; 
		endAction = 0;
	}

	// Set the mode, then register the end action
	private void setStateAndEnd(int state, int mode, int endAction) {
		setMode(state, mode);
		this.endAction = endAction;
	}

	// 1 = start immediately, otherwise defer (2 = start once the focus reaches its target)
	private void setMode(int state, int mode) {
		if (state == 1) {
			flags[mode] = true;
		} else {
			// Any state other than 1 or 2 leaves the mode pending, with nothing in update to start
			// it.
			flags[mode] = false;
			pendingMode = mode;
			pendingState = state;
		}
	}

	public final void startTimer(int state, int intervalMs) {
		setMode(state, 1);
		duration = intervalMs;
		timer = duration;
		elapsed = 0;
		visible = true;
	}

	public final void stopTimer() {
		// A blink still waiting to start is dropped as well.
		if (pendingMode == 1) pendingState = 0;
		flags[1] = false;
		duration = 0;
		elapsed = 0;
		timer = 0;
		visible = true;
	}

	public final void startSequence(int state, int intervalMs, int[] frameIndices) {
		setMode(state, 2);
		duration = intervalMs;
		timer = duration;
		elapsed = 0;
		sequence = frameIndices;
		seqIndex = 0;
		seqLength = frameIndices.length;
		// The first frame shows at once, which needs an image from setImage.
		image.setFrame(frameIndices[0]);
		visible = true;
	}

	private void playFrame(int frameIndex) {
		if (pendingMode == 2) pendingMode = 0;
		flags[2] = false;
		duration = 0;
		elapsed = 0;
		timer = 0;
		if (frameIndex < 0) { visible = false; return; }
		image.setFrame(frameIndex);
		visible = true;
	}

	public final void moveTo(int state, int endAction, int targetX, int targetY, int vx, int vy, boolean forceImmediate) {
		if (forceImmediate) 
			startMoveTo(state, endAction, targetX, targetY, vx, vy);
		else
			moveToIfVisible(state, endAction, targetX, targetY, vx, vy);
	}

	// With culling enabled, only move if the target is outside the focus
	public final void moveToIfVisible(int state, int endAction, int targetX, int targetY, int vx, int vy) {
		boolean offscreen = true;
		if (cullEnabled) offscreen = !focus.containsPoint(targetX, targetY);
		if (offscreen) startMoveTo(state, endAction, targetX, targetY, vx, vy);
	}

	private void startMoveTo(int state, int endAction, int targetX, int targetY, int vx, int vy) {
		// Eased movement forces speed 4 on both axes so that update treats each axis as moving;
		// the real step comes from the gap.
		if (flags[4]) { vx = 4; vy = 4; }
		setStateAndEnd(state, 3, endAction);
		// Clamping the target into the bounds keeps it reachable; otherwise the clamp in update
		// would hold the sprite short, and its speed would never return to 0.
		if (bounded) {
			if (targetX < minPos[0]) { targetX = minPos[0]; } 
			else if (targetX > maxPos[0]) { targetX = maxPos[0]; }
			if (targetY < minPos[1]) { targetY = minPos[1]; } 
			else if (targetY > maxPos[1]) { targetY = maxPos[1]; }
		}
		target[0] = targetX; target[1] = targetY;
		// A target equal to pos gets a negative speed, and the first tick snaps that axis and
		// stops it.
		speed[0] = (targetX > pos[0]) ? vx : -vx;
		speed[1] = (targetY > pos[1]) ? vy : -vy;
	}

	/**
	 * frames take priority over kind, and every frame is drawn at the same point, so they stack.
	 * Text uses anchor 17 (HCENTER | TOP), placed at the top edge of the box.
	 */
	private void paint(Graphics g, int camX, int camY) {
		if (visible) {
			if (frames != null) {
				for (int i = 0; i < frameCount; i++) 
					frames[i].paint(g, pos[0] + camX, pos[1] + camY);
			} else if (kind == 1) {
				image.paint(g, pos[0] + camX, pos[1] + camY);
			} else if (kind == 3) {
				g.setColor(color);
				MenuController.soundA.paintText(g, text, pos[0] + camX, pos[1] - halfSize[1] + camY, 17);
			}
		}
	}
}
