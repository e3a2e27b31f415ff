/*
 * Checks how Entity orders sprites in each cell's draw list, what reset keeps, and how timed moves
 * and animations play out under updateAll. Each test starts from a pool that has just been
 * released, reallocated and reset. list() walks a cell's chain and marks any entity whose own cell
 * disagrees with that chain.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EntityTest
{
	@Before
	public void pool()
	{
		Entity.releaseAll();
		Entity.allocate(65, 10);
		Entity.resetAll();
	}

	static String list(int cell)
	{
		String order = "";
		// An entity whose cell field names another cell is marked with "!", so a sprite left
		// behind in an old chain shows up in the expected string.
		for(Entity e = Entity.grid[0][cell]; e != null; e = e.nextInCell)
			order += e.text + (e.cell == cell ? "" : "!");
		return order;
	}

	static Entity named(String name)
	{
		Entity e = new Entity();
		e.text = name;
		return e;
	}

	@Test
	public void layersKeepTheirOrderAcrossSwapLayers()
	{
		Entity a = named("a"), b = named("b"), c = named("c"), d = named("d");
		Entity.addToLayer(1, 2, a);
		Entity.addToLayer(1, 2, b);
		// Layer 0 goes ahead of layer 1 within a cell, so c comes before a and b, which keep the
		// order they were added in.
		Entity.addToLayer(0, 2, c);
		Entity.addToLayer(1, 5, d);
		assertEquals("cab", list(2));

		Entity.swapLayers(2, 5);
		assertEquals("d", list(2));
		assertEquals("cab", list(5));
		// The swapped tail takes the next append, and a moved sprite leaves its new cell.
		Entity.addToLayer(1, 5, named("e"));
		Entity.addToLayer(1, 2, a);
		assertEquals("cbe", list(5));
		assertEquals("da", list(2));
	}

	@Test
	public void resetStopsEffectsButKeepsTheDrawList()
	{
		Entity marker = named("m");
		Entity.addToLayer(1, 9, marker);
		Entity.addToLayer(1, 9, named("p"));
		marker.blink(1, 100);
		marker.reset();
		assertFalse(marker.flags[1]);
		assertEquals("mp", list(9));
	}

	@Test
	public void aMoveReachesItsTargetThenHides()
	{
		Entity e = new Entity();
		e.setSize(10, 10);
		e.setPos(0, 0);
		e.visible = true;
		e.animateTo(1, -1, 25, -7, 10, 10, true);
		Entity.updateAll(100);
		// After the first 100 ms, x has covered 10 of its 25, while y already sits at its target
		// of -7; the next 200 ms finish the move.
		assertEquals(10, e.position[0]);
		assertEquals(-7, e.position[1]);
		assertTrue(e.visible);
		Entity.updateAll(200);
		assertEquals(25, e.position[0]);
		assertFalse(e.flags[3]);
		assertFalse(e.visible);
	}

	@Test
	public void aPendingAnimationWaitsForTheCameraThenPlaysOutAndHides()
	{
		Entity camera = new Entity();
		camera.setSize(240, 320);
		camera.setPos(120, 160);
		camera.target[0] = 500;
		Entity.camera = camera;
		Entity e = new Entity();
		e.load(new short[][] {SpriteTest.strip()}, false);
		e.startAnim(2, 0, -1);
		Entity.updateAll(100);
		// With the camera's target at x = 500 the entity stays hidden; the animation shows only
		// once the target returns to 120, 160, and it starts on frame 0.
		assertFalse(e.visible);
		camera.target[0] = 120;
		camera.target[1] = 160;
		Entity.updateAll(100);
		assertTrue(e.visible);
		assertEquals(0, e.sprite.frame);
		Entity.updateAll(100);
		Entity.updateAll(100);
		// The strip's frames last 100, 50 and 100 ms, so 200 ms after showing it is on frame 2,
		// and at 250 ms the animation ends and the entity hides.
		assertEquals(2, e.sprite.frame);
		assertTrue(e.visible);
		Entity.updateAll(50);
		assertFalse(e.visible);
	}
}
