import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Image/animation: a set of animations, each one a short[] loaded by packed id
 * ((pack << 16) | entry). An animation holds its image pack, its frame count, then for each frame
 * a duration in ms, a part count n and n parts of five shorts (entry, x, y, w, h); a part draws
 * Device's image (pack << 16) | entry with its top-left at (x, y) from the reference point.
 * A resource holds a short length and then the animation's shorts; when it is absent the loaders
 * answer a blank placeholder of one frame and one part 16 x 16, centred on the reference point.
 */
public final class Sprite
{
	private static final short[] BLANK = {0, 1, 100, 1, 0, -8, -8, 16, 16};
	private static Hashtable cache;
	public int frame;
	private short[][] set;
	private short[] data;
	private int[] offsets;
	private int left, top, right, bottom;
	private boolean looped;
	private boolean finished;
	private int time;

	public Sprite(short[][] set, boolean looped)
	{
		this.set = set;
		setAnimation(0, looped, false);
	}
	public Sprite(short[] data, boolean looped)
	{
		this(new short[][] {data}, looped);
	}

	/** Keeps loaded data by id until unload; loading still works when there is no cache. */
	public static void load() throws IOException
	{
		cache = new Hashtable();
	}
	public static void unload()
	{
		cache = null;
	}
	public static short[] loadData(int id)
	{
		Integer key = new Integer(id);
		if(cache != null && cache.get(key) != null)
			return (short[]) cache.get(key);
		short[] result = BLANK;
		try
		{
			DataInputStream in = Device.openStream(id);
			if(in != null)
			{
				short[] read = new short[in.readShort()];
				for(int i = 0; i < read.length; ++i)
					read[i] = in.readShort();
				in.close();
				result = read;
			}
		}
		catch(IOException e)
		{
		}
		if(cache != null)
			cache.put(key, result);
		return result;
	}
	public static short[][] loadFrames(int[] ids)
	{
		short[][] result = new short[ids.length][];
		for(int i = 0; i < ids.length; ++i)
			result[i] = loadData(ids[i]);
		return result;
	}
	public static short[] loadFrame(int id) { return loadData(id); }
	public static short[] loadFrames(int id) { return loadData(id); }
	public static short[][] loadSet(int[] ids) { return loadFrames(ids); }

	/**
	 * Selects animation index of the set and starts it at frame 0, or keeps the frame number when
	 * keepFrame is set. The box is the union of the animation's parts over all its frames.
	 */
	public void setAnimation(int index, boolean looped, boolean keepFrame)
	{
		data = set[index];
		this.looped = looped;
		offsets = new int[data[1]];
		left = top = Integer.MAX_VALUE;
		right = bottom = Integer.MIN_VALUE;
		for(int f = 0, p = 2; f < offsets.length; ++f)
		{
			offsets[f] = p + 1;
			int n = data[p + 1];
			for(p += 2; n > 0; --n, p += 5)
			{
				left = Math.min(left, data[p + 1]);
				top = Math.min(top, data[p + 2]);
				right = Math.max(right, data[p + 1] + data[p + 3]);
				bottom = Math.max(bottom, data[p + 2] + data[p + 4]);
			}
		}
		if(left > right)
			left = top = right = bottom = 0;
		setFrame(keepFrame ? frame : 0);
	}
	/** A frame past the last shows the last one; the number is kept, as callers count with it. */
	public void setFrame(int frame)
	{
		this.frame = frame;
		time = 0;
		finished = false;
	}
	/** Advances by dt ms: a looped animation wraps to frame 0, another finishes after its last frame. */
	public void animate(int dt)
	{
		time += dt;
		while(!finished && time >= Math.max(1, data[offsets[current()] - 1]))
		{
			time -= Math.max(1, data[offsets[current()] - 1]);
			if(frame + 1 < offsets.length)
				++frame;
			else if(looped)
				frame = 0;
			else
				finished = true;
		}
	}
	public boolean isFinished()
	{
		return finished;
	}
	public void draw(Graphics g, int x, int y)
	{
		if(data == BLANK)
			return;
		int p = offsets[current()];
		for(int n = data[p++]; n > 0; --n, p += 5)
			g.drawImage(Device.getImage((data[0] << 16) | data[p]), x + data[p + 1], y + data[p + 2], Graphics.TOP | Graphics.LEFT);
	}
	public int getWidth()
	{
		return right - left;
	}
	public int getHeight()
	{
		return bottom - top;
	}
	public int getAnchorX()
	{
		return -left;
	}
	public int getAnchorY()
	{
		return -top;
	}
	public short[] getData()
	{
		return data;
	}
	/** Index in getData() of the current frame's part count. */
	public int getFrameOffset()
	{
		return offsets[current()];
	}
	/** Drops this sprite's data from the loader cache; the images stay with Device. */
	public void release()
	{
		Hashtable table = cache;
		if(table == null)
			return;
		for(Enumeration keys = table.keys(); keys.hasMoreElements();)
		{
			Object key = keys.nextElement();
			for(int i = 0; i < set.length; ++i)
				if(table.get(key) == set[i])
					table.remove(key);
		}
	}
	private int current()
	{
		return Math.max(0, Math.min(frame, offsets.length - 1));
	}
}
