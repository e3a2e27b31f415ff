/*
 * Turns a Hashtable into a byte body with send, then run posts that body on the given connection
 * and decodes one tagged value from the reply. run must follow send; a body that is still null
 * makes write throw, which ends in state 3. The static writeValue and readValue codec is used for
 * both directions and nests through Hashtable and Vector. run and cancel share state and the
 * connection, and cancel can land while run is in progress.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The HTTP worker ServerRequest drives: it posts one encoded Hashtable on the open connection and
 * reads one Hashtable back. state is 0 before run, 1 while running, 2 done, 3 failed or cancelled.
 * The value encoding (readValue/writeValue) is shared with the stand-in server in stubs/.
 */
public final class Network implements Runnable {
	public static String host;
	public static int clientId, deviceId, accountId;

	public int state;
	private HttpConnection connection;
	private DataOutputStream output;
	private DataInputStream input;
	private byte[] body;
	/**
	 * Starts as an empty table and is only ever replaced by a decoded Hashtable, so getResponse
	 * never answers null, even after a failure.
	 */
	private Hashtable response = new Hashtable();

	public Network(HttpConnection connection, DataOutputStream output, DataInputStream input) {
		this.connection = connection;
		this.output = output;
		this.input = input;
	}

	public final void send(Hashtable params) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeValue(new DataOutputStream(bytes), params);
		body = bytes.toByteArray();
	}

	public final void run() {
		state = 1;
		try {
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// Streams handed to the constructor take priority; otherwise they are opened from the
			// connection here.
			if (output == null)
				output = connection.openDataOutputStream();
			output.write(body);
			// Closing the output ends the request body before getResponseCode reads the reply.
			output.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException();
			if (input == null)
				input = connection.openDataInputStream();
			Object reply = readValue(input);
			// A reply of any other type, such as tag 0 (null), keeps the empty table but still
			// counts as done.
			if (reply instanceof Hashtable)
				response = (Hashtable) reply;
			// If cancel already set 3 during the exchange, that state is kept instead of being
			// overwritten with 2.
			if (state == 1)
				state = 2;
		} catch (Exception e) {
			state = 3;
		}
		close();
	}

	public final void cancel() {
		state = 3;
		close();
	}

	public final Hashtable getResponse() {
		return response;
	}

	private void close() {
		try {
			if (input != null)
				input.close();
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}

	/**
	 * One tag byte, then the value: 0 null, 1 Integer, 2 String, 3 String[], 4 String[][],
	 * 5 Hashtable (count, then key and value pairs), 6 Vector (count, then values).
	 */
	public static void writeValue(DataOutputStream out, Object value) throws IOException {
		// A null or any unlisted type falls through to tag 0, so readValue gives back null for it.
		if (value instanceof Integer) {
			out.writeByte(1);
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof String) {
			out.writeByte(2);
			out.writeUTF((String) value);
		} else if (value instanceof String[]) {
			out.writeByte(3);
			writeStrings(out, (String[]) value);
		} else if (value instanceof String[][]) {
			String[][] rows = (String[][]) value;
			out.writeByte(4);
			out.writeInt(rows.length);
			for (int i = 0; i < rows.length; i++)
				writeStrings(out, rows[i]);
		} else if (value instanceof Hashtable) {
			Hashtable table = (Hashtable) value;
			out.writeByte(5);
			out.writeInt(table.size());
			// The count goes first, so readValue knows how many pairs follow; the order of the
			// pairs is whatever the enumeration yields.
			for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				writeValue(out, key);
				writeValue(out, table.get(key));
			}
		} else if (value instanceof Vector) {
			Vector list = (Vector) value;
			out.writeByte(6);
			out.writeInt(list.size());
			for (int i = 0; i < list.size(); i++)
				writeValue(out, list.elementAt(i));
		} else {
			out.writeByte(0);
		}
	}

	public static Object readValue(DataInputStream in) throws IOException {
		// Any tag outside 0 to 6 makes readValue throw, which run turns into state 3.
		int tag = in.readByte();
		if (tag == 1)
			return new Integer(in.readInt());
		if (tag == 2)
			return in.readUTF();
		if (tag == 3)
			return readStrings(in);
		if (tag == 4) {
			String[][] rows = new String[in.readInt()][];
			for (int i = 0; i < rows.length; i++)
				rows[i] = readStrings(in);
			return rows;
		}
		if (tag == 5) {
			Hashtable table = new Hashtable();
			for (int n = in.readInt(); n > 0; n--) {
				Object key = readValue(in);
				Object value = readValue(in);
				// Pairs with a null key or value are skipped, as a Hashtable cannot hold null, so
				// the table may end up with fewer entries than the count.
				if (key != null && value != null)
					table.put(key, value);
			}
			return table;
		}
		if (tag == 6) {
			Vector list = new Vector();
			for (int n = in.readInt(); n > 0; n--)
				list.addElement(readValue(in));
			return list;
		}
		if (tag != 0)
			throw new IOException();
		return null;
	}

	private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
		out.writeInt(strings.length);
		for (int i = 0; i < strings.length; i++)
			out.writeUTF(strings[i] == null ? "" : strings[i]);
	}

	private static String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();
		return strings;
	}
}
