/*
 * Keeps a fixed pool of screen objects (animated sprites, text labels or stacks of sprite layers),
 * each with a centre position, a size, a timed move toward a target, blinking or frame sequences,
 * and an event raised when an animation or move ends. allocate must run before any Entity is
 * built. updateAll then advances each pooled entity by elapsed milliseconds, and paintAll draws
 * them. Draw order comes from per-cell linked lists in grid (row 0 heads, row 1 tails) chained
 * through nextInCell, drawn cell by cell with the camera offset, followed by topList in screen
 * coordinates. Pool, grid, topList, camera and the paint switch are static and shared by all
 * entities.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity
{
	public static int entityCount;
	/**
	 * Every constructed entity, in creation order; only the first entityCount slots are filled,
	 * and updateAll and resetAll walk just those.
	 */
	public static Entity[] pool;
	/**
	 * Centre point, not top-left; setTopLeft, containsPoint and drawing all treat it as the middle
	 * of size.
	 */
	public int[] pos;
	public int[] minPos;
	public int[] maxPos;
	public int[] speed;
	public int[] size;
	public int[] halfSize;
	/**
	 * Milliseconds left over after whole 100 ms movement steps, carried into the next update.
	 */
	public int tickRemainder;
	public boolean clamped;
	/**
	 * Move destination; update snaps pos onto it once an axis reaches or passes it.
	 */
	public int[] target;
	/**
	 * 1 draws anim and 3 draws text; layers, when set, are drawn instead of either.
	 */
	public int kind;
	public Sprite anim;
	public String text;
	public int[] frameSeq;
	public int frameIndex;
	public int frameCount;
	/**
	 * Flag slot that a pending mode-2 start will turn on once the camera reaches its target.
	 */
	public int pendingSlot;
	public int pendingMode;
	public Sprite[] layers;
	public int layerCount;
	/**
	 * Slots: 0 animation running, 1 blinking, 2 frame sequence, 3 moving, 4 eased movement.
	 */
	public boolean[] flags;
	/**
	 * With 1, contains treats the other entity's pos as its top-left corner instead of its centre.
	 */
	public int anchor;
	public int color;
	public boolean looped;
	public static boolean paintEnabled;
	public static Entity camera;
	public static boolean cameraEnabled;
	/**
	 * Index of the grid cell list holding this entity, or -1 when it is in none; addToLayer relies
	 * on it to unlink.
	 */
	public int cell;
	public static int gridSize;
	/**
	 * Row 0 holds each cell's first entity and row 1 its last, so addToLayer can append without
	 * walking the list.
	 */
	public static Entity[][] grid;
	public Entity nextInCell;
	public static Entity topList;
	// The same objects as pos, anim and layers.
	public int[] position;
	public Sprite sprite;
	public Sprite[] sprites;

	/**
	 * Must run before any constructor, which stores itself into pool without a bounds check;
	 * existing arrays are kept.
	 */
	public static void allocate(int capacity, int cellCount)
	{
		if(pool == null)
		{
			pool = new Entity[capacity];
			entityCount = 0;
		}
		if(grid == null)
		{
			grid = new Entity[2][cellCount];
			gridSize = cellCount;
		}
	}

	/**
	 * Releases every pooled entity's sprites, then drops the pool, grid and top list; allocate
	 * must run again before new entities are built.
	 */
	public static void releaseAll()
	{
		if(pool != null)
		{
			Entity[] list = pool;
			for(int i = list.length - 1; i > -1; --i)
			{
				Entity item = list[i];
				if(item != null)
				{
					if(item.anim != null)
						item.anim.release();
					if(item.layers != null)
					{
						for(int j = item.layers.length - 1; j > -1; --j)
							item.layers[j].release();
					}
				}
			}
			pool = null;
			entityCount = 0;
		}
		topList = null;
		grid = null;
		gridSize = 0;
	}

	/**
	 * Keeps the pool and its entities but returns each to its defaults (hidden, idle, in no cell)
	 * and empties every cell list and the top list.
	 */
	public static void resetAll()
	{
		for(int i = 0; i < entityCount; ++i)
			pool[i].initDefaults();
		for(int i = 0; i < 2; ++i)
			for(int j = 0; j < gridSize; ++j)
				grid[i][j] = null;
		topList = null;
		// Allows paintAll to run; the camera is cleared here, so it must be set again before the next
		// paint, or paintAll will fail on null.
		paintEnabled = true;
		camera = null;
		cameraEnabled = false;
	}

	/**
	 * Advances entities in pool order by dt milliseconds; end events may therefore fire in that
	 * order within one frame.
	 */
	public static void updateAll(int dt)
	{
		for(int i = 0; i < entityCount; ++i)
			pool[i].update(dt);
	}

	public static void paintAll(Graphics g)
	{
		if(paintEnabled)
		{
			// Cell sprites are drawn relative to the camera, which scrolls the view, while topList
			// sprites are drawn in screen coordinates.
			int offX = -camera.pos[0] + camera.halfSize[0];
			int offY = -camera.pos[1] + camera.halfSize[1];
			for(int i = 0; i < gridSize; ++i)
				for(Entity sprite = grid[0][i]; sprite != null; sprite = sprite.nextInCell)
					sprite.drawSelf(g, offX, offY);
			for(Entity sprite = topList; sprite != null; sprite = sprite.nextInCell)
				sprite.drawSelf(g, 0, 0);
		}
	}

	/**
	 * Moves the sprite into cell index: it is first unlinked from its old cell, then put at the
	 * head when layer is 0 (drawn first, under the rest) or at the tail otherwise (drawn last, on
	 * top). Re-adding to the cell it is already in does nothing, so it cannot change its place
	 * there.
	 */
	public static void addToLayer(int layer, int index, Entity sprite)
	{
	    if(sprite.cell == index)
	        return;

	    if(sprite.cell != -1)
	    {
	        if(grid[0][sprite.cell] != sprite)
	        {
	            Entity current = grid[0][sprite.cell];
	            while(current != null && current.nextInCell != sprite)
	                current = current.nextInCell;
	            if(current != null)
	                current.nextInCell = sprite.nextInCell;
	        }
	        else
	        {
	            grid[0][sprite.cell] = grid[0][sprite.cell].nextInCell;
	        }
	    }

	    if(grid[0][index] == null)
	    {
	        // For an empty cell the sprite is both head and tail, and ends the list.
	        sprite.nextInCell = null;
	        grid[1][index] = sprite;
	        grid[0][index] = sprite;
	    }
	    else if(layer == 0)
	    {
	        sprite.nextInCell = grid[0][index];
	        grid[0][index] = sprite;
	    }
	    else
	    {
	        sprite.nextInCell = null;
	        grid[1][index].nextInCell = sprite;
	        grid[1][index] = sprite;
	    }
	    sprite.cell = index;
	}

	/**
	 * Prepends, so the latest pushed is drawn first and so under earlier ones; it links through
	 * the same nextInCell field the cell lists use.
	 */
	public static void pushTop(Entity sprite)
	{
	    sprite.nextInCell = topList;
	    topList = sprite;
	}

	/**
	 * Registers itself in the pool at entityCount and starts hidden, so nothing draws until blink,
	 * playFrame or a pending start sets visible.
	 */
	public Entity()
	{
		pos = new int[2];
		minPos = new int[2];
		maxPos = new int[2];
		speed = new int[2];
		size = new int[2];
		halfSize = new int[2];
		position = pos;
		target = new int[2];
		flags = new boolean[5];
		pool[entityCount++] = this;
		layers = null;
		layerCount = 0;
		kind = 0;
		initDefaults();
	}
	public Entity(Sprite[] anims)
	{
		this();
		layers = anims;
		sprites = layers;
		layerCount = layers.length;
		int[] bounds = {0, 0};
		// The size is the largest width and the largest height over all layers, since all of them
		// are drawn around the same centre.
		for(int i = 0; i < layerCount; ++i)
		{
			if(layers[i].getWidth() > bounds[0])
				bounds[0] = layers[i].getWidth();
			if(layers[i].getHeight() > bounds[1])
				bounds[1] = layers[i].getHeight();
		}
		setSize(bounds[0], bounds[1]);
	}
	private void initDefaults()
	{
	    nextInCell = null;
	    reset();
	    clamped = false;
	    visible = false;
	    anchor = 0;
	    cell = -1;
	}
	/**
	 * A looped animation runs at once; a one-shot one waits until slot 0 is started, and then
	 * raises its end event when finished.
	 */
	public final void load(short[][] set, boolean looped)
	{
		sprite = anim = new Sprite(set, looped);
		this.looped = looped;
		if(looped)
			flags[0] = true;
		kind = 1;
		setSize(anim.getWidth(), anim.getHeight());
	}
	public final void showText(String text, int x, int y, int color)
	{
	    kind = 3;
	    this.text = text;
	    // Measuring the text gives it a real size, so containsPoint and clamping work on labels as
	    // on sprites.
	    setSize(MenuScreen.textFont.stringWidth(text), MenuScreen.textFont.getHeight());
	    setPos(x, y);
	    this.color = color;
	}
	public final void setSize(int width, int height)
	{
	    size[0] = width;
	    size[1] = height;
	    // Odd sizes round down: width 21 gives half 10.
	    halfSize[0] = size[0] >> 1;
	    halfSize[1] = size[1] >> 1;
	}
	public final void setTopLeft(int x, int y)
	{
	    // Converts a corner to the stored centre: size 20x10 at (0,0) gives pos (10,5).
	    pos[0] = x + halfSize[0];
	    pos[1] = y + halfSize[1];
	}
	public final void alignTo(Entity other)
	{
	    pos[0] = other.pos[0];
	    pos[1] = other.pos[1];
	}
	public final void setPos(int x, int y)
	{
	    pos[0] = x;
	    pos[1] = y;
	}
	/**
	 * Inclusive box test on each axis: with pos (50,40) and half size (10,5), x 60 is inside and x
	 * 61 outside.
	 */
	public final boolean containsPoint(int x, int y)
	{
	    if((pos[0] - x) * (pos[0] - x) > halfSize[0] * halfSize[0])
	        return false;
	    if((pos[1] - y) * (pos[1] - y) > halfSize[1] * halfSize[1])
	        return false;
	    return true;
	}
	public final boolean contains(Entity other)
	{
	    if(other.anchor == 1)
	    {
	        if(containsPoint(other.pos[0], other.pos[1]) && containsPoint(other.pos[0] + other.size[0], other.pos[1] + other.size[1]))
	            return true;
	        return false;
	    }
	    else if(containsPoint(other.pos[0] - other.halfSize[0], other.pos[1] - other.halfSize[1]) && containsPoint(other.pos[0] + other.halfSize[0], other.pos[1] + other.halfSize[1]))
	        return true;
	    return false;
	}
	public final boolean containsRect(int x, int y, int w, int h, int mode)
	{
	    if(mode == 1)
	    {
	        if(containsPoint(x, y) && containsPoint(x + w, y + h))
	            return true;
	        return false;
	    }
	    // In this mode x,y is the centre and w,h are half extents.
	    if(containsPoint(x - w, y - h) && containsPoint(x + w, y + h))
	        return true;
	    return false;
	}
	/**
	 * With the camera on, a move whose target the camera already covers is skipped, so no move or
	 * end event starts.
	 */
	public final void animateTo(int mode, int onEnd, int targetX, int targetY, int speedX, int speedY)
	{
	    boolean allow = true;
	    if(cameraEnabled)
	        allow = !camera.containsPoint(targetX, targetY);
	    if(allow)
	        moveNow(mode, onEnd, targetX, targetY, speedX, speedY);
	}
	private void update(int dt)
	{
	    if(flags[0])
	    {
	        anim.animate(dt);
	        if(!looped && anim.isFinished())
	        {
	            flags[0] = false;
	            onFinished();
	        }
	    }
	    // A mode-2 request waits until the camera reaches its own target, then turns on the slot stored
	    // in pendingSlot.
	    if(pendingMode == 2 && camera.containsPoint(camera.target[0], camera.target[1]))
	    {
	        if(pendingSlot == 0)
	            anim.setFrame(0);
	        flags[pendingSlot] = true;
	        visible = true;
	        pendingMode = 0;
	    }
	    // A blink wins over a frame sequence when both are set.
	    if((flags[1] || flags[2]) && duration > 0)
	    {
	        elapsed += dt;
	        // The timer fires once it drops below zero: with duration 200 and dt 100 that is on
	        // every third update.
	        timer -= dt;
	        if(timer < 0)
	        {
	            timer = duration;
	            if(flags[1])
	                visible = !visible;
	            else
	            {
	                frameIndex = (frameIndex + 1) % frameCount;

	                // A negative entry in the sequence hides the sprite for that step.
	                if(frameSeq[frameIndex] < 0)
	                    visible = false;
	                else
	                {
	                    if(!visible)
	                        visible = true;
	                    anim.setFrame(frameSeq[frameIndex]);
	                }
	            }
	        }
	    }
	    // movement advances in whole 100-unit steps, carrying the remainder
	    int steps = (dt + tickRemainder) / 100;
	    tickRemainder += dt - steps * 100;
	    if(steps > 0 && flags[3])
	    {
	        for(int axis = 0; axis < 2; ++axis)
	        {
	            if(speed[axis] != 0)
	            {
	                // Eased movement ignores speed and step count, closing half the gap plus one
	                // each update: from 0 toward 10 it goes 6, 9, 10.
	                if(flags[4])
	                {
	                    if(target[axis] > pos[axis])
	                        pos[axis] += ((target[axis] - pos[axis]) >> 1) + 1;
	                    if(target[axis] < pos[axis])
	                        pos[axis] -= ((pos[axis] - target[axis]) >> 1) + 1;
	                }
	                else
	                    pos[axis] += speed[axis] * steps;
	                // The sign of speed tells which side of the target counts as arrived; an axis
	                // already at its target gets a negative speed from moveNow and snaps at once.
	                if(speed[axis] < 0)
	                {
	                    if(pos[axis] <= target[axis])
	                    {
	                        pos[axis] = target[axis];
	                        speed[axis] = 0;
	                    }
	                }
	                else if(pos[axis] >= target[axis])
	                {
	                    pos[axis] = target[axis];
	                    speed[axis] = 0;
	                }
	            }
	            if(clamped)
	            {
	                if(pos[axis] < minPos[axis])
	                    pos[axis] = minPos[axis];
	                else if(pos[axis] > maxPos[axis])
	                    pos[axis] = maxPos[axis];
	            }
	        }
	        // Both axes settled ends the move and raises its event.
	        if(speed[0] == 0 && speed[1] == 0)
	        {
	            flags[3] = false;
	            onFinished();
	        }
	    }
	}
	private void onFinished()
	{
	    // A positive eventId hands control to LevelScreen; -1 hides the sprite; 0 does nothing.
	    if(eventId > 0)
	    {
	        LevelScreen.onEntityEvent(this);
	        return;
	    }
	    if(eventId == -1)
	        visible = false;
	}
	public final void setBounds(Entity other)
	{
	    setClampRange(other.pos[0] - other.halfSize[0], other.pos[1] - other.halfSize[1], other.size[0], other.size[1]);
	}
	/**
	 * When the entity is smaller than the area, its centre may roam so it stays inside: x 0, w
	 * 100, size 20 gives 10 to 90. Otherwise it is pinned to the area's middle.
	 */
	private void setClampRange(int x, int y, int w, int h)
	{
	    if(size[0] < w)
	    {
	        minPos[0] = x + halfSize[0];
	        maxPos[0] = x + w - halfSize[0];
	    }
	    else
	    {
	        minPos[0] = x + (w >> 1);
	        maxPos[0] = minPos[0];
	    }
	    if(size[1] < h)
	    {
	        minPos[1] = y + halfSize[1];
	        maxPos[1] = y + h - halfSize[1];
	    }
	    else
	    {
	        minPos[1] = y + (h >> 1);
	        maxPos[1] = minPos[1];
	    }
	    clamped = true;
	}
	/**
	 * For a frame sequence this settles on its first frame, or hides the sprite when that entry is
	 * negative.
	 */
	public final void endBlink()
	{
	    if(flags[1])
	    {
	        stopBlink();
	        return;
	    }
	    if(flags[2])
	        playFrame(frameSeq[0]);
	}
	public int duration;
	public int timer;
	public int elapsed;
	public boolean visible;
	public int eventId;
	public final void reset()
	{
	    for(int i = 0; i < 5; ++i)
	        flags[i] = false;
	    pendingMode = 0;
	    eventId = 0;
	}
	public final void startAnim(int mode, int flagIndex, int onEnd)
	{
	    setFlag(mode, flagIndex);
	    eventId = onEnd;
	}
	/**
	 * Any other value, such as 0, stays pending, and update starts only mode 2.
	 */
	private void setFlag(int value, int index)
	{
	    // Mode 1 starts at once; any other mode only marks a pending start and records the slot in
	    // pendingSlot.
	    if(value == 1)
	    {
	        flags[index] = true;
	        return;
	    }
	    flags[index] = false;
	    pendingSlot = index;
	    pendingMode = value;
	}
	public final void blink(int mode, int duration)
	{
	    setFlag(mode, 1);
	    this.duration = duration;
	    timer = duration;
	    elapsed = 0;
	    visible = true;
	}
	public final void stopBlink()
	{
	    // A still-pending blink start is redirected to slot 0, so it turns on the animation
	    // instead of blinking.
	    if(pendingSlot == 1)
	        pendingSlot = 0;
	    flags[1] = false;
	    duration = 0;
	    elapsed = 0;
	    timer = 0;
	    visible = true;
	}
	public final void blinkFrames(int mode, int duration, int[] frames)
	{
	    setFlag(mode, 2);
	    this.duration = duration;
	    timer = duration;
	    elapsed = 0;
	    frameSeq = frames;
	    frameIndex = 0;
	    frameCount = frames.length;
	    // Shows the first frame at once; update advances from index 0 after the first interval.
	    anim.setFrame(frames[0]);
	    visible = true;
	}
	public final void playFrame(int frame)
	{
	    if(pendingSlot == 2)
	        pendingSlot = 0;
	    flags[2] = false;
	    duration = 0;
	    timer = 0;
	    elapsed = 0;
	    if(frame < 0)
	    {
	        visible = false;
	        return;
	    }
	    anim.setFrame(frame);
	    visible = true;
	}
	/**
	 * The timed move of animateTo; with force it starts even where the camera already shows the
	 * target.
	 */
	public final void animateTo(int mode, int onEnd, int targetX, int targetY, int speedX, int speedY, boolean force)
	{
	    if(force)
	    {
	        moveNow(mode, onEnd, targetX, targetY, speedX, speedY);
	        return;
	    }
	    animateTo(mode, onEnd, targetX, targetY, speedX, speedY);
	}

	private void moveNow(int mode, int onEnd, int x, int y, int speedX, int speedY)
	{
	    // Eased movement only needs nonzero speeds; their size is unused by update.
	    if(flags[4])
	    {
	        speedX = 4;
	        speedY = 4;
	    }
	    startAnim(mode, 3, onEnd);
	    // The target is clamped too, so a clamped entity always ends its move inside its range.
	    if(clamped)
	    {
	        if(x < minPos[0])
	            x = minPos[0];
	        else if(x > maxPos[0])
	            x = maxPos[0];
	        if(y < minPos[1])
	            y = minPos[1];
	        else if(y > maxPos[1])
	            y = maxPos[1];
	    }
	    target[0] = x;
	    target[1] = y;
	    speed[0] = x > pos[0] ? speedX : -speedX;
	    speed[1] = y > pos[1] ? speedY : -speedY;
	}

	private void drawSelf(Graphics g, int offX, int offY)
	{
	    if(!visible)
	        return;
	    if(layers != null)
	    {
	        // Layers are drawn in index order, so later ones cover earlier ones.
	        for(int i = 0; i < layerCount; ++i)
	            layers[i].draw(g, pos[0] + offX, pos[1] + offY);
	        return;
	    }
	    if(kind == 1)
	    {
	        anim.draw(g, pos[0] + offX, pos[1] + offY);
	        return;
	    }
	    if(kind == 3)
	    {
	        g.setColor(color);
	        // Text is anchored at the middle of its top edge, so pos is its centre point.
	        MenuScreen.textFont.drawText(g, text, pos[0] + offX, (pos[1] - halfSize[1]) + offY, Graphics.HCENTER | Graphics.TOP);
	    }
	}

	/**
	 * Swaps the lists of cells a and b, heads and tails, and renumbers the sprites of both.
	 */
	public static void swapLayers(int a, int b)
	{
		for(int row = 0; row < 2; ++row)
		{
			Entity head = grid[row][a];
			grid[row][a] = grid[row][b];
			grid[row][b] = head;
		}
		// Renumbering keeps each sprite's cell in step with the list it is now in, which
		// addToLayer needs to unlink it.
		for(Entity sprite = grid[0][a]; sprite != null; sprite = sprite.nextInCell)
			sprite.cell = a;
		for(Entity sprite = grid[0][b]; sprite != null; sprite = sprite.nextInCell)
			sprite.cell = b;
	}
}
