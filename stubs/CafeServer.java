import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's cafe server, which cannot be had: a plain local replacement so the
 * game's online part (ServerRequest + Network) runs against this machine. Java SE only, bound to
 * the loopback address, port from the command line. It keeps accounts, avatars, cafes and scores
 * in memory (lost when it stops) and answers from what it is sent; a refusal carries a non-zero
 * "retc" and a "msg". Bodies and replies use Network's value encoding (Network.readValue and
 * writeValue, compiled from src/main/java).
 *
 * Build and run: see README.md ("Stand-in cafe server").
 */
public class CafeServer {
	static final String CONTEXT = "/services/adapter/1068/";

	static class Account {
		int aid, state;
		String name, code, phone, confirmCode;
		Hashtable avatar;
		Vector tags = new Vector();
		int score;
		Cafe cafe;
	}

	static class Cafe {
		String name, code;
		Account owner;
		List<Account> members = new ArrayList<Account>();
	}

	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<String, Cafe> cafes = new HashMap<String, Cafe>();
	private final Random random = new Random();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new CafeServer().start(port);
		System.out.println("Stand-in cafe server on http://127.0.0.1:" + port + "/");
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(CONTEXT, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Hashtable reply;
		try {
			Hashtable params = (Hashtable) Network.readValue(new DataInputStream(exchange.getRequestBody()));
			String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
			reply = answer(path, params);
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Network.writeValue(new DataOutputStream(bytes), reply);
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	/** Runs the endpoint, or every endpoint of "*chain*" in order, stopping at the first refusal. */
	synchronized Hashtable answer(String path, Hashtable params) {
		String[] chain = params.containsKey("*chain*") ? (String[]) params.get("*chain*") : new String[] { "/" + path };
		Hashtable reply = new Hashtable();
		Account caller = accounts.get(params.get("aid"));
		try {
			for (String step : chain)
				caller = run(step.substring(1), params, caller, reply);
			reply.put("retc", 0);
		} catch (Refusal r) {
			reply = new Hashtable();
			reply.put("retc", r.code);
			reply.put("msg", r.getMessage());
		}
		return reply;
	}

	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private Account run(String endpoint, Hashtable params, Account caller, Hashtable reply) throws Refusal {
		String name = text(params, "name");
		if (endpoint.equals("reg/newAccount")) {
			if (name.length() == 0)
				throw new Refusal(1, "Please enter a name.");
			if (byName(name) != null)
				throw new Refusal(1, "The name " + name + " is taken.");
			caller = new Account();
			caller.aid = accounts.size() + 1;
			caller.name = name;
			caller.code = digits(4);
			accounts.put(caller.aid, caller);
			putAccount(reply, caller);
			return caller;
		}
		if (endpoint.equals("account/login")) {
			Account account = byName(name);
			String code = text(params, "code");
			if (account == null || !(code.equals(account.code) || code.equals(account.confirmCode)))
				throw new Refusal(2, "Wrong name or code.");
			if (code.equals(account.confirmCode))
				account.state = 3;
			putAccount(reply, account);
			return account;
		}
		if (endpoint.equals("misc/getHotChocolate"))
			return caller;
		if (endpoint.equals("cafe/getTrophyNames")) {
			// Trophy names are the real server's own content; the stand-in knows none.
			reply.put("trophies", new Hashtable());
			return caller;
		}
		if (endpoint.equals("stats/getLeaderBoardList")) {
			Hashtable boards = new Hashtable(), order = new Hashtable();
			if (!accounts.isEmpty())
				addBoard(boards, order, "players", "Players");
			if (!cafes.isEmpty())
				addBoard(boards, order, "cafes", "Cafes");
			reply.put("boards", boards);
			reply.put("order", order);
			return caller;
		}
		if (endpoint.equals("stats/getLeaderBoard")) {
			reply.put("board", board(text(params, "board")));
			return caller;
		}
		if (caller == null)
			throw new Refusal(4, "Please log in first.");
		if (endpoint.equals("account/validateAccountWithPhoneNumber")) {
			caller.phone = text(params, "phone");
			if (caller.phone.length() == 0)
				throw new Refusal(5, "Please enter a phone number.");
			// No SMS here: the confirmation code goes to this console instead.
			caller.confirmCode = digits(4);
			caller.state = 2;
			System.out.println("Confirmation code for " + caller.name + " (" + caller.phone + "): " + caller.confirmCode);
			reply.put("state", caller.state);
		} else if (endpoint.equals("account/isAccountValidated")) {
			reply.put("state", caller.state);
		} else if (endpoint.equals("avatar/createAvatar") || endpoint.equals("avatar/updateAvatar")) {
			if (!(params.get("avatar") instanceof Hashtable))
				throw new Refusal(6, "No avatar sent.");
			caller.avatar = (Hashtable) params.get("avatar");
			if (params.get("tags") instanceof Vector)
				caller.tags = (Vector) params.get("tags");
			putAvatar(reply, caller);
		} else if (endpoint.equals("avatar/getAvatar")) {
			if (caller.avatar == null)
				throw new Refusal(7, "No avatar stored for " + caller.name + ".");
			putAvatar(reply, caller);
		} else if (endpoint.equals("stats/reportStats")) {
			if (params.get("pts") instanceof Integer)
				caller.score += Math.max(0, (Integer) params.get("pts"));
			if (caller.avatar != null)
				putAvatar(reply, caller);
		} else if (endpoint.equals("cafe/createCafe")) {
			String cafeName = text(params, "cafe").length() > 0 ? text(params, "cafe") : caller.name;
			if (findCafe(cafeName) != null)
				throw new Refusal(8, "A cafe named " + cafeName + " exists.");
			Cafe cafe = new Cafe();
			cafe.name = cafeName;
			do
				cafe.code = digits(5);
			while (cafes.containsKey(cafe.code));
			cafe.owner = caller;
			cafes.put(cafe.code, cafe);
			join(caller, cafe);
		} else if (endpoint.equals("cafe/joinCafe")) {
			Cafe cafe = findCafe(text(params, "cafe"));
			if (cafe == null)
				throw new Refusal(3, "There is no cafe " + text(params, "cafe") + ".");
			join(caller, cafe);
		} else if (endpoint.equals("cafe/getCafe")) {
			putCafe(reply, caller);
		} else {
			throw new Refusal(9, "Unknown request " + endpoint + ".");
		}
		return caller;
	}

	private static String text(Hashtable params, String key) {
		Object value = params.get(key);
		return value instanceof String ? ((String) value).trim() : "";
	}

	private String digits(int count) {
		String s = "";
		while (s.length() < count)
			s += random.nextInt(10);
		return s;
	}

	private Account byName(String name) {
		for (Account a : accounts.values())
			if (a.name.equalsIgnoreCase(name))
				return a;
		return null;
	}

	private Cafe findCafe(String nameOrCode) {
		for (Cafe c : cafes.values())
			if (c.code.equals(nameOrCode) || c.name.equalsIgnoreCase(nameOrCode))
				return c;
		return null;
	}

	private static void join(Account account, Cafe cafe) {
		if (account.cafe != null)
			account.cafe.members.remove(account);
		account.cafe = cafe;
		cafe.members.add(account);
	}

	private static void putAccount(Hashtable reply, Account account) {
		reply.put("aid", account.aid);
		reply.put("name", account.name);
		reply.put("code", account.code);
		reply.put("state", account.state);
	}

	private static Hashtable avatarOf(Account account) {
		Hashtable avatar = new Hashtable(account.avatar);
		avatar.put("scr", account.score);
		return avatar;
	}

	private static void putAvatar(Hashtable reply, Account account) {
		reply.put("avatar", avatarOf(account));
		reply.put("tags", account.tags);
	}

	/** The caller's cafe with its other members. */
	private void putCafe(Hashtable reply, Account caller) {
		// Names offered for a new cafe are the real server's own content; the stand-in has none.
		reply.put("cafes", new String[][] { {}, {} });
		if (caller.cafe == null)
			return;
		Hashtable cafe = new Hashtable();
		cafe.put("name", caller.cafe.name);
		cafe.put("code", caller.cafe.code);
		cafe.put("owner", caller.cafe.owner.name);
		int score = 0;
		Vector members = new Vector();
		for (Account a : caller.cafe.members) {
			score += a.score;
			if (a == caller || a.avatar == null)
				continue;
			Hashtable member = new Hashtable();
			member.put("name", a.name);
			member.put("avatar", avatarOf(a));
			member.put("tags", a.tags);
			members.addElement(member);
		}
		cafe.put("score", score);
		cafe.put("members", members);
		reply.put("cafe", cafe);
	}

	private static void addBoard(Hashtable boards, Hashtable order, String id, String title) {
		Hashtable entry = new Hashtable();
		entry.put("tl", title);
		boards.put(id, entry);
		order.put(String.valueOf(order.size()), id);
	}

	/** {id: {"tl": title, "td": rows}}: a header row, then rank, name and score, best first. */
	private Hashtable board(String id) throws Refusal {
		List<String[]> rows = new ArrayList<String[]>();
		String title;
		if (id.equals("players")) {
			title = "Players";
			for (Account a : accounts.values())
				rows.add(new String[] { null, a.name, String.valueOf(a.score) });
		} else if (id.equals("cafes")) {
			title = "Cafes";
			for (Cafe c : cafes.values()) {
				int score = 0;
				for (Account a : c.members)
					score += a.score;
				rows.add(new String[] { null, c.name, String.valueOf(score) });
			}
		} else {
			throw new Refusal(10, "There is no leaderboard " + id + ".");
		}
		rows.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
		String[][] td = new String[rows.size() + 1][];
		td[0] = new String[] { "rank", "name", "score" };
		for (int i = 0; i < rows.size(); i++) {
			td[i + 1] = rows.get(i);
			td[i + 1][0] = String.valueOf(i + 1);
		}
		Hashtable table = new Hashtable();
		table.put("tl", title);
		table.put("td", td);
		Hashtable data = new Hashtable();
		data.put(id, table);
		return data;
	}
}
