/*
 * Drives the online cafe through DCDots' board request codes against a CafeServer on a loopback
 * port, checking the account, cafe, leaderboard and error outcomes. start boots the emulator,
 * merges game.jad into its manifest, points Server-URL at the server and loads the board once.
 * Each test then begins with a fresh player and world. run feeds a request code and its arguments
 * to DCDots and polls updateRequest until the request finishes, and reflection reads the menus'
 * private texts to check what a screen shows.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online cafe as DCDots drives it (updateRequest, once per frame, as its state 7 does):
 * ServerRequest and Network against the stand-in server, started here on a free loopback port.
 */
public class CafeOnlineTest
{
	static CafeServer server;
	static int port;
	static Manifest jad;

	@BeforeClass
	public static void start() throws Exception
	{
		// MicroEmulator's headless device with records in memory; game.jad's properties, with
		// setting 13 pointing at the stand-in.
		org.microemu.app.Common common = Emulator.start();
		// The emulator keeps its manifest in a private field, so the test reaches it by reflection
		// to add game.jad's properties and later rewrite Server-URL.
		Field field = org.microemu.app.Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		jad = (Manifest) field.get(common);
		jad.read(new FileInputStream("game.jad"));
		server = new CafeServer();
		// Port 0 lets the system pick a free port, and the chosen port is kept for building the
		// URL and for restoring it after the unreachable-server test.
		setServer(port = server.start(0));
		new Browser();
		// The board loaded step by step, as DCDots' STATE_MAIN_MENU_LOAD does.
		DCDots.logo = Device.loadImage(196611);
		DCDots.player = new Creature();
		DCDots.world = new Stage();
		DCDots.board = new MenuScreen();
		// The loop has no increment: loadStep answers the next step, and loading ends when that
		// reaches the sprite count.
		for (int p = 0; p < MenuScreen.getSpriteCount();)
			p = DCDots.board.loadStep(p);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	static void setServer(int port)
	{
		jad.getMainAttributes().putValue("Server-URL", "http://127.0.0.1:" + port + "/");
		ServerRequest.baseUrl = null;
	}

	@Before
	public void newPlayer()
	{
		// Each test gets a new player, a new world and no pending cafe name, so accounts from
		// earlier tests do not carry over.
		DCDots.player = new Creature();
		DCDots.world = new Stage();
		MenuScreen.newCafeName = null;
	}

	/** Runs a board request code to its end; answers the request, or null once it succeeded. */
	static ServerRequest run(int code, String arg0, String arg1) throws Exception
	{
		DCDots.board.pendingArgs[0] = arg0;
		DCDots.board.pendingArgs[1] = arg1;
		DCDots.board.nextScreen = -1;
		// With no request in hand, the first updateRequest starts a new one for code.
		DCDots.request = null;
		DCDots.requestCode = code;
		DCDots.updateRequest(30);
		ServerRequest request = DCDots.request;
		// Polls at most 400 times, 25 ms apart, which is about ten seconds. It stops early once
		// the request is done or DCDots has dropped it.
		for(int i = 0; i < 400 && DCDots.request != null && !request.done; i++)
		{
			Thread.sleep(25);
			DCDots.updateRequest(30);
		}
		// One more update lets DCDots act on the finished request, and it clears DCDots.request
		// when the request succeeded.
		DCDots.updateRequest(30);
		return DCDots.request;
	}

	static void register(String name) throws Exception
	{
		DCDots.player.name = name;
		assertNull(run(6, null, null));
	}

	static Object widget(int screen) throws Exception
	{
		Field field = MenuScreen.class.getDeclaredField("widgets");
		field.setAccessible(true);
		return ((Object[]) field.get(DCDots.board))[screen];
	}

	static List texts(Object menu) throws Exception
	{
		Field field = Menu.class.getDeclaredField("texts");
		field.setAccessible(true);
		return Arrays.asList((String[]) field.get(menu));
	}

	@Test
	public void registerCreatesAccountAndCafe() throws Exception
	{
		register("Ann");
		assertTrue(Network.accountId > 0);
		assertEquals(String.valueOf(Network.accountId), Settings.accountId);
		assertEquals(4, DCDots.getAccountCode().length());
		assertTrue(DCDots.world.isRegistered());
		assertEquals("Ann", DCDots.world.ownerName);
		assertTrue(DCDots.world.showWelcome);
		assertEquals(1001, DCDots.board.nextScreen);
		// the online cafe menu is built again for the account: it offers joining a cafe
		assertTrue(texts(widget(68)).contains(Device.getText(354)));
		// the account survives a restart
		int aid = Network.accountId;
		// Zeroing the id means only loadSave's read of the saved record can bring it back.
		Network.accountId = 0;
		java.lang.reflect.Method loadSave = DCDots.class.getDeclaredMethod("loadSave");
		loadSave.setAccessible(true);
		assertEquals(Boolean.TRUE, loadSave.invoke(null));
		assertEquals(aid, Network.accountId);
	}

	@Test
	public void loginRestoresAccountAvatarAndCafe() throws Exception
	{
		register("Cid");
		int aid = Network.accountId;
		String code = DCDots.getAccountCode();
		String cafe = DCDots.world.cafeCode;
		newPlayer();
		// With a new player and no account id, only the login reply (code 7) can restore the id,
		// the name and the cafe.
		Network.accountId = 0;
		assertNull(run(7, "cid", code));
		assertEquals(aid, Network.accountId);
		assertEquals("Cid", DCDots.player.name);
		assertTrue(DCDots.player.hasProfile()); // the map's spots open for the player
		assertEquals(cafe, DCDots.world.cafeCode);
		assertFalse(DCDots.needsLogin);
	}

	@Test
	public void joinAnotherCafeSeatsItsMembers() throws Exception
	{
		register("Dee");
		String cafe = DCDots.world.cafeCode;
		newPlayer();
		register("Eve");
		assertNull(run(8, cafe, null));
		assertEquals(cafe, DCDots.world.cafeCode);
		assertEquals("Dee", DCDots.world.ownerName);
		// The joined cafe holds the joining player at index 0 and its owner Dee at index 1.
		assertEquals(2, DCDots.world.creatureCount);
		assertEquals("Dee", DCDots.world.getCreature(1).name);
	}

	@Test
	public void avatarSyncReportsThePoints() throws Exception
	{
		register("Fay");
		DCDots.player.experience = 7;
		assertNull(run(5, null, null));
		assertEquals(7, DCDots.player.score);
		assertEquals(0, DCDots.player.getPlayTotal());
	}

	@Test
	public void leaderboardListThenBoard() throws Exception
	{
		register("Gus");
		assertNull(run(12, null, null));
		assertEquals(91, DCDots.board.nextScreen);
		assertNull(run(13, "0", null));
		assertEquals(92, DCDots.board.nextScreen);
		List rows = texts(widget(92));
		// Board 0's rows are formatted as position, name and points, so Gus appears with his 0
		// points.
		assertTrue(rows.toString(), rows.toString().contains(". Gus: 0"));
	}

	@Test
	public void refusalShowsTheServersMessage() throws Exception
	{
		register("Hal");
		newPlayer();
		DCDots.player.name = "Hal";
		ServerRequest request = run(6, null, null);
		// State 8 is a refusal the server answered, and state 5 in the next test is a failed
		// connection.
		assertEquals(8, request.state);
		assertTrue(texts(request.messageScreen).contains("The name Hal is taken."));
	}

	@Test
	public void unreachableServerShowsTheConnectionError() throws Exception
	{
		// Binding and closing a socket yields a port that nothing listens on.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int unused = closed.getLocalPort();
		closed.close();
		setServer(unused);
		try
		{
			DCDots.player.name = "Ivy";
			ServerRequest request = run(6, null, null);
			assertEquals(5, request.state);
			assertTrue(texts(request.messageScreen).contains(Device.getText(173)));
		}
		finally
		{
			// Restores the server's port so the tests that follow can reach it.
			setServer(port);
		}
	}
}
