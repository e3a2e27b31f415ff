/*
 * Launches the game MIDlet under headless MicroEmulator with a 240 x 320 resizable device, memory
 * records and a chosen jad. The bridge's MicroEmulator is wrapped in a proxy that records
 * platformRequest URLs and notes notifyDestroyed. Helpers read the game's fields by reflection,
 * poll until a state or screen is reached, and press keys the way the keypad does. Each test walks
 * a user's path from the sound question onward, and stop() destroys whatever MIDlet is still
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MIDlet as README starts it, under headless MicroEmulator with memory records. Each launch
 * goes through the emulator's own MIDlet class loader, so every test starts the game afresh; the
 * game is read through reflection on that loader.
 */
public class ShellTest {
	/**
	 * Values of DCDots' state field as read by state(); the key codes are the two soft keys, down,
	 * and the keypad '5' used as fire.
	 */
	static final int TITLE = 1, DEMO = 2, BOARD = 3, SCREEN = 5, GAME_MENU = 9, INTRO = 12;
	static final int LEFT = -6, RIGHT = -7, DOWN = -2, FIRE = 53;

	MIDlet midlet;
	DisplayAccess display;
	RecordStoreManager records;
	final List<String> requests = new ArrayList<String>();
	/**
	 * Written from the emulator's threads through the proxy and polled by the test thread in
	 * until(), so both are volatile.
	 */
	volatile boolean requestQuits, destroyed;
	String jad = "game.jad";

	void launch() throws Exception {
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(headless);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice",
				"240", "320", "--propertiesjad", jad, "Browser")), new DeviceEntry("Default device",
				null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The record store is carried into the next launch within the same test, so a relaunch
		// reads what the previous run saved; the first launch keeps the emulator's new store.
		if (records != null)
			common.setRecordStoreManager(records);
		records = common.getRecordStoreManager();
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						// platformRequest is answered here rather than passed on; per MIDP,
						// returning true tells the MIDlet it must exit before the request is
						// handled.
						if (m.getName().equals("platformRequest")) {
							requests.add((String) a[0]);
							return requestQuits;
						}
						// The flag is set and the call is still forwarded, so the emulator ends
						// the MIDlet as usual.
						if (m.getName().equals("notifyDestroyed"))
							destroyed = true;
						return m.invoke(emulator, a);
					}
				}));
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	@After
	public void stop() throws Exception {
		// A game that already called notifyDestroyed is not destroyed a second time.
		if (midlet != null && !destroyed)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		midlet = null;
	}

	Object get(Object owner, String name) throws Exception {
		// A String owner is a class name loaded through the MIDlet's own loader, and its static
		// field is read; any other owner has its instance field read, searching up through its
		// superclasses.
		Class<?> c = owner instanceof String ? midlet.getClass().getClassLoader().loadClass((String) owner)
				: owner.getClass();
		for (;; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner instanceof String ? null : owner);
			} catch (NoSuchFieldException e) {
			}
		}
	}

	Object call(String cls, String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(cls).getMethod(name).invoke(null);
	}

	String text(int id) throws Exception {
		return (String) midlet.getClass().getClassLoader().loadClass("Device").getMethod("getText", int.class)
				.invoke(null, id);
	}

	int state() throws Exception {
		// Reports -1 while a state change is still pending, so waitFor(BOARD) does not match a
		// board state that is about to be left.
		return (Integer) get("DCDots", "pendingState") != -1 ? -1 : (Integer) get("DCDots", "state");
	}

	/** Waits up to 30 s for the condition. */
	void until(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms and fails the test once 30 s have passed without the condition.
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
	}

	/** Waits until the game has settled in that state. */
	void waitFor(final int state) throws Exception {
		until(() -> state() == state);
		Thread.sleep(100);
	}

	void waitForScreen(final int screen) throws Exception {
		// currentScreen is compared with equals, which works here because the boxed field value is
		// compared with the boxed int.
		until(() -> get(board(), "currentScreen").equals(screen));
	}

	/** Presses and releases a key as the emulator's keypad does, then waits out the game's debounce. */
	void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		Thread.sleep(400);
	}

	Object board() throws Exception {
		return get("DCDots", "board");
	}

	/** To the world map as a user goes: sound question, title, demo text, loading bar, world map. */
	void toWorldMap() throws Exception {
		launch();
		waitFor(SCREEN);
		key(LEFT);
		waitFor(TITLE);
		key(FIRE);
		waitFor(DEMO);
		key(FIRE);
		waitFor(BOARD);
	}

	/** Waits for the world map's welcome screen, then backs out of it to the map's main menu. */
	void toMainMenu() throws Exception {
		toWorldMap();
		waitForScreen(42);
		key(RIGHT);
		waitForScreen(74);
	}

	@Test
	public void startReachesTheWorldMap() throws Exception {
		toWorldMap();
		assertNotNull(board());
	}

	@Test
	public void soundChosenAtStartIsKept() throws Exception {
		launch();
		waitFor(SCREEN);
		key(LEFT);
		waitFor(TITLE);
		// The left soft key on the sound question turns sound on, so the mode is non-zero at the
		// title.
		assertTrue((Integer) call("Device", "getSoundMode") != 0);
		stop();
		launch();
		waitFor(SCREEN);
		// On the second launch the mode is already non-zero before any answer, read from the
		// records the first run saved; answering with the right soft key then turns it off.
		assertTrue((Integer) call("Device", "getSoundMode") != 0);
		key(RIGHT);
		waitFor(TITLE);
		assertEquals(0, call("Device", "getSoundMode"));
	}

	@Test
	public void hidingPausesTheWorldMapUntilTheUserGoesOn() throws Exception {
		toMainMenu();
		pauseAndResume();
		// After resuming, screen 99 waits for the left soft key before returning to the main menu.
		key(LEFT);
		waitForScreen(74);
	}

	/** Minimising and restoring MicroEmulator's window reach the MIDlet as pauseApp and startApp. */
	void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		waitForScreen(99);
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	@Test
	public void exitConfirmationEndsTheMidlet() throws Exception {
		toMainMenu();
		// The right soft key on the main menu opens the exit question, and its left soft key makes
		// the game call notifyDestroyed.
		key(RIGHT);
		waitForScreen(46);
		key(LEFT);
		until(() -> destroyed);
	}

	@Test
	public void shareMessageAndCatalogLinkReachPlatformRequest() throws Exception {
		File jad = File.createTempFile("links", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The copied jad drops the "Share-Enabled: true" line and adds a Link-URL pointing at a
		// local address.
		out.write(new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8").replace("Share-Enabled: true\n", "")
				+ "Link-URL: http://localhost/catalog\n");
		out.close();
		this.jad = jad.getPath();
		toMainMenu();
		key(DOWN);
		key(DOWN);
		key(LEFT);
		waitFor(INTRO);
		// Pausing and resuming during the intro must leave the game in INTRO, not drop back to the
		// board.
		pauseAndResume();
		key(LEFT);
		waitFor(INTRO);
		key(LEFT);
		waitFor(BOARD);
		// By the time the board returns, the only recorded request is the jad's catalog link.
		assertEquals(Arrays.asList("http://localhost/catalog"), requests);
		pauseAndResume();
		key(LEFT);
		waitForScreen(74);
		assertEquals(BOARD, state());
		key(DOWN);
		key(LEFT);
		waitFor(INTRO);
		// With platformRequest now answering true, the mailto request built from texts 246 and 475
		// makes the game end itself.
		requestQuits = true;
		key(FIRE);
		assertEquals("mailto:?subject=" + text(246) + "&body=" + text(475), requests.get(1));
		until(() -> destroyed);
	}

	@Test
	public void dominoesOpenFromTheMapAndExitBackToIt() throws Exception {
		toMainMenu();
		// The left soft key on the main menu opens the game menu, and its right soft key returns
		// to the board.
		key(LEFT);
		waitFor(GAME_MENU);
		key(RIGHT);
		waitFor(BOARD);
	}
}
