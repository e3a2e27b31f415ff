/*
 * Runs one HTTP request to a server endpoint, or a chain of endpoints sent together, and shows its
 * progress and outcome as a menu screen. Callers queue endpoints with queueEndpoint, call connect
 * to open the connection and build the loading screen, then run the instance on its own thread;
 * run depends on the worker that connect creates. run ends by setting done and leaves the outcome
 * in state: 0 on success, 4 to 9 for the different failures. update, paint and handleKey use the
 * loading screen while state is below 3 and the message screen afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class ServerRequest implements Runnable {
	/**
	 * Indexed by the request codes; the order must stay in step with loadingTexts, and several
	 * entries repeat on purpose under different indexes.
	 */
	public static final String[] endpoints = {"reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", 
		"avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar", 
		"cafe/getCafe", "avatar/updateAvatar", "stats/reportStats", 
		"cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate", 
		"cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard", 
		"account/login", "account/isAccountValidated", 
		"avatar/getAvatar", 
	};
	
	/**
	 * Text ids for the loading screen, looked up by requestIndex the same way as endpoints.
	 */
	private int[] loadingTexts = {223, 224, 225, 228, 230, 228, 228, 227, 227, 229, 230, 228, 228, 231, 231, 225, 225, 226};
	public static String baseUrl;
	public boolean done;

	/**
	 * Holds up to six endpoint paths in queue order, and chainCount counts them.
	 */
	private String[] chainPaths;
	/**
	 * Parameters merged from every queued call; a later value replaces an earlier one with the
	 * same key.
	 */
	private Hashtable extraParams; private int chainCount;
	public Network worker;
	public HttpConnection connection;
	public DataOutputStream output;
	public DataInputStream input;
	public int returnCode;
	public Menu messageScreen;
	public Menu loadingScreen;
	public static Sprite loadingIcon;
	public int state;
	/**
	 * requestIndex stays -1 until the first queueEndpoint call; lastState records the state at the
	 * last update and is what paint reads.
	 */
	public int requestIndex = -1;	private int lastState;
	private boolean messageDirty;

	public ServerRequest() {
		chainPaths = new String[6];
		chainCount = 0;
		extraParams = new Hashtable();
		
		String siteUrl;
		// Builds the base URL once per process; it is static, so later requests reuse it. Host
		// keeps the last two dot-separated labels, upper-cased and without a port or path.
		if ((baseUrl == null || baseUrl.equals("")) && (siteUrl = Device.getSetting(13)) != null) {
			// Finds the dot before the last one: for "w.d.t:80/p/" the host becomes "D.T:80/P/",
			// then "D.T" once the port and path are cut. With no dot, both searches give -1 and
			// the whole string is kept.
			int domainStart = siteUrl.lastIndexOf('.', siteUrl.lastIndexOf('.') - 1) + 1;
			Network.host = siteUrl.substring(domainStart).toUpperCase();
			
			int portStart = Network.host.indexOf(':');
			if (portStart > -1) 
				Network.host = Network.host.substring(0, portStart);
			int pathStart = Network.host.indexOf('/');
			if (pathStart > -1) 
				Network.host = Network.host.substring(0, pathStart);
			
			// baseUrl keeps the full setting; only Network.host is shortened.
			baseUrl = siteUrl + "services/adapter/1068/";
		}
	}
	
	/**
	 * Only the first queued endpoint sets requestIndex, which picks the URL, the loading text and
	 * the endpoint-specific handling in run; later calls only extend the chain.
	 */
	public final void queueEndpoint(int endpointIndex, Hashtable requestParams) {
		if (requestIndex == -1) 
			requestIndex = endpointIndex;
		
		chainPaths[chainCount] = endpoints[endpointIndex];
		chainCount++;
		
		if (requestParams != null) {
			Enumeration keys = requestParams.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				extraParams.put(key, requestParams.get(key));
			}
		}
	}

	/**
	 * Returns 0 once the connection and worker exist; any failure returns -1 with state 6 and a
	 * message screen ready.
	 */
	public final int connect() {
		try {
			// The URL always names the first queued endpoint; the other chained paths travel in
			// the parameters from buildParams.
			connection = (HttpConnection)Connector.open(baseUrl + endpoints[requestIndex]);
			worker = new Network(connection, output, input);
			showLoading(null, Device.getText(loadingTexts[requestIndex]));
			return 0;
		} catch (SecurityException e) { 
			showMessage(170, Device.getText(171));
			state = 6;
		} catch (ConnectionNotFoundException e) { 
			setError();
			state = 6;
			showMessage(170, Device.getText(173));
		} catch (Exception e) { 
			setError();
			state = 6;
			showMessage(170, Device.getText(173));
		} return -1;
	}

	public final synchronized void run() {
		try {
			state = 2;
			Hashtable params = buildParams();
			// With a single endpoint, buildParams returns extraParams itself, so these ids are
			// written into that table.
			params.put("cid", new Integer(Network.clientId));
			params.put("did", new Integer(Network.deviceId));
			params.put("aid", new Integer(Network.accountId));
			params.put("ver", Browser.midlet().getAppProperty("MIDlet-Version"));
			worker.send(params);

			(new Thread(worker)).start();
			// Worker state 0 means it has not started; the 35-second budget below begins only
			// after that.
			while (worker.state == 0) 
				Thread.sleep(50L);
			
			// Checks once a second for up to 35 seconds: a user cancel ends with state 9, and
			// worker state 2 or 3 ends the wait early. Only state 2 counts as success, so state 3
			// and a timeout both reach the failure branch below.
			for (int i = 0; i < 35; i++) {
				Thread.sleep(1000L);
				if (DCDots.cancelRequested) {
					showMessage(170, Device.getText(57));
					state = 9;
					DCDots.cancelRequested = false;
					if (requestIndex == 7)
						DCDots.onlineError = true;
					break;
				} else if (worker.state == 2 || worker.state == 3) {
					break;
				}
			}
			
			// Failure or timeout gives state 5 and cancels the worker.
			if (worker.state != 2 && state != 9) { 
				setError(); 
				showMessage(170, Device.getText(173)); 
				state = 5;
				worker.cancel();
			} else if (state != 9) {
				Hashtable result = worker.getResponse();
				// An empty response gives state 7. A non-zero retc shows the server's msg, or an
				// empty body without one, and gives state 8; a retc of 0, or no retc at all,
				// leaves state at 2.
				if (result.size() <= 0) { 
					setError(); 
					showMessage(170, Device.getText(173));
					state = 7;
					worker = null; 
				} else if (result.containsKey("retc")) {
					returnCode = ((Integer)result.get("retc")).intValue();
					if (returnCode != 0) {
						DCDots.onlineError = true;
						String msg = "";
						if (result.containsKey("msg"))
							msg += (String)result.get("msg");
						showMessage(170, msg);
						state = 8;
					}
				}
			}
		} catch (Exception e) {
			setError();
			showMessage(170, Device.getText(173));
			state = 4;
		} 
		
		// Only a run with no failure still holds state 2 here and becomes success (0); an online
		// status still at 0 is then set to 2.
		if (state == 2) {
			state = 0;
			if (DCDots.onlineStatus == 0) 
				DCDots.onlineStatus = 2;
		}
		
		done = true;
	}
	
	private Hashtable buildParams() {
		Hashtable params = new Hashtable();
		// With two or more endpoints, a fresh table carries a "*chain*" array of "/"-prefixed
		// paths, such as ["/account/login", "/avatar/getAvatar"], along with the merged
		// parameters.
		if (chainCount > 1) {
			String[] chainedEndpoints = new String[chainCount];
			for (int j = 0; j < chainCount; j++)
				chainedEndpoints[j] = "/" + chainPaths[j];
			
			params.put("*chain*", chainedEndpoints);
			Enumeration keys = extraParams.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				params.put(key, extraParams.get(key));
			}
		} else {
			params = extraParams;
		}
		return params;
	}

	/**
	 * Returns null unless run has finished with success.
	 */
	public final Hashtable getResult() { 
		if (state == 0 && done) 
			return worker.getResponse(); 
		return null; 
	}
	
	public final void showMessage(int titleIndex, String body) {
		// Built aside and handed over whole, so a paint on the UI thread never sees it half done.
		Menu screen = new Menu();
		screen.setLayout(2, 2, 0);
		if (titleIndex != -1)
			screen.setTitle(Device.getText(titleIndex), null, 1);
		
		screen.addItem(0, 1, body, null, 0);
		screen.setSize(MenuScreen.menuWidth, MenuScreen.menuHeight);
		screen.setSoftkey(1, 0);
		messageScreen = screen;
		// Layout of the new screen is left to paint, which runs it once for each new message.
		messageDirty = true;
	}
	
	public static void setLoadingIcon(Sprite image) { 
		loadingIcon = image; 
	}

	private void showLoading(String title, String body) {
		loadingScreen = new Menu();
		loadingScreen.setLayout(2, 2, 3);
		if (title != null && title != "") 
			loadingScreen.setTitle(title, null, 1);
		if (loadingIcon != null)
			loadingScreen.addSpriteItem(0, 1, null, loadingIcon, 0);
		loadingScreen.addItem(1, 1, body, null, 0);
		loadingScreen.setSize(Device.getWidth(), Device.getHeight());
		loadingScreen.setSoftkey(11, 1);
		loadingScreen.layout();
	}
	
	public final void paint(Graphics g) {
		// Reads lastState rather than state, so paint switches to the message screen only after
		// update has passed that screen a tick.
		if (lastState < 3) {
			loadingScreen.paint(g, 0, 0);
			return;
		}
		
		// Centres the message box: a 240-pixel-wide screen with a 200-pixel menu gives offsetX 20.
		int offsetX = (Device.getWidth() - MenuScreen.menuWidth) / 2;
		int offsetY = (Device.getHeight() - MenuScreen.menuHeight) / 2;
		
		GameBase.drawFrame(g, offsetX, offsetY, MenuScreen.menuWidth, MenuScreen.menuHeight);
		Menu.fillGradient(g, offsetX, offsetY, messageScreen.width, messageScreen.boxHeight, 10397814, 12632627, 4);
		if (messageDirty) {
			messageScreen.layout();
			messageDirty = false;
		}
		messageScreen.paint(g, offsetX, offsetY);
	}
	
	public final void update(int deltaMs) { 
		if (state < 3)
			loadingScreen.update(deltaMs);
		else
			messageScreen.update(deltaMs);
		lastState = state;
	}
	
	public final void handleKey(int key, int type) { 
		if (state < 3)
			loadingScreen.keyEvent(key, type);
		else
			messageScreen.keyEvent(key, type);
	}
	
	public final void setState(int newState, int code) { 
		state = newState; 
		returnCode = code; 
	}
	
	/**
	 * The first failure while online status is 0 sets it to 1; later failures only raise
	 * onlineError.
	 */
	public static void setError() {
		if (DCDots.onlineStatus == 0) DCDots.onlineStatus = 1;
		else DCDots.onlineError = true;
	}
}
