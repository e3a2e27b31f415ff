import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest
{
	/** Pack 5, three frames of 100, 50 and 100 ms; frame f has one 10 x 20 part at (-5 + f, -8). */
	static short[] strip()
	{
		return new short[] {5, 3,
			100, 1, 0, -5, -8, 10, 20,
			50, 1, 1, -4, -8, 10, 20,
			100, 1, 2, -3, -8, 10, 20};
	}

	@Test
	public void playsToItsEndOnceAndLoopsWhenLooped()
	{
		Sprite once = new Sprite(strip(), false);
		once.animate(99);
		assertEquals(0, once.frame);
		once.animate(1);
		assertEquals(1, once.frame);
		once.animate(50);
		assertEquals(2, once.frame);
		once.animate(99);
		assertFalse(once.isFinished());
		once.animate(1);
		assertTrue(once.isFinished());
		assertEquals(2, once.frame);

		Sprite looped = new Sprite(new short[][] {strip()}, true);
		looped.animate(250);
		assertEquals(0, looped.frame);
		assertFalse(looped.isFinished());
		looped.animate(120);
		assertEquals(1, looped.frame);
	}

	@Test
	public void framesReadTheirPartsAndTheBoxSpansThemAll()
	{
		// As LevelScreen reads layouts: setFrame, then the part count at getFrameOffset().
		Sprite s = new Sprite(strip(), false);
		s.setFrame(2);
		short[] data = s.getData();
		int p = s.getFrameOffset();
		assertEquals(1, data[p]);
		assertEquals(2, data[p + 1]);
		assertEquals(-3, data[p + 2]);
		assertEquals(12, s.getWidth());
		assertEquals(5, s.getAnchorX());
		assertEquals(8, s.getAnchorY());
	}

	@Test
	public void absentDataIsABlankFrameThatStillLaysOut()
	{
		Sprite s = new Sprite(Sprite.loadSet(new int[] {0x7FFF0001, 0x7FFF0002}), true);
		s.setAnimation(1, true, false);
		assertTrue(s.getWidth() > 0 && s.getWidth() <= 240);
		assertTrue(s.getHeight() > 0 && s.getHeight() <= 320);
		// Stepping a layout past the one placeholder frame keeps reading that frame.
		s.setFrame(6);
		assertEquals(6, s.frame);
		assertEquals(1, s.getData()[s.getFrameOffset()]);
	}
}
