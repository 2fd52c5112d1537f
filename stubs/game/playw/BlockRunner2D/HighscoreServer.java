/*
 * STAND-IN for the Block Runner 2D highscore server, a game's server that is not rebuilt here.
 * It listens on this machine and answers the game's POSTs to /pg/miext in the game's own envelope
 * (three bytes 5, the length, the payload enciphered with Mid's cipher): message kind 3 (name
 * check), 1 (register a name) and 141 (a score; answered with the list, best first). Players,
 * names and scores live in memory while it runs.
 *
 * Start (after mvn package): java -cp target/microemulator.jar:target/classes:target/test-classes game.playw.BlockRunner2D.HighscoreServer [port]
 */
package game.playw.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HighscoreServer {

	private final HttpServer server;
	private final Map<String, String> names = new HashMap<>();
	private final Map<String, Integer> scores = new HashMap<>();
	private final Map<String, Long> times = new HashMap<>();

	private HighscoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/pg/miext", this::handle);
		server.start();
	}

	public static HighscoreServer start(int port) throws IOException {
		return new HighscoreServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		DataInputStream envelope = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
		envelope.skipBytes(3);
		byte[] sealed = new byte[envelope.readInt()];
		envelope.readFully(sealed);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Mid.decryptBytes(sealed)));
		int size = in.readInt();
		short kind = in.readShort();
		in.skipBytes(3);
		String id = Mid.readString(in), name = Mid.readString(in), pass = Mid.readString(in);
		in.readLong();
		// the size counts the header as ServerTask.postRequest does
		byte[] request = new byte[size - (6 + id.length() + 1 + name.length() + 1 + pass.length() + 8)];
		in.readFully(request);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int status;
		synchronized (this) {
			status = answer(kind, id, request, new DataOutputStream(data));
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		out.writeInt(1 + data.size());
		out.writeByte(status);
		out.write(data.toByteArray());
		byte[] reply = Mid.encryptBytes(payload.toByteArray());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		out = new DataOutputStream(body);
		out.write(new byte[] { 5, 5, 5 });
		out.writeInt(reply.length);
		out.write(reply);
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	/** Writes the answer's data and returns its status. */
	private int answer(short kind, String id, byte[] request, DataOutputStream out) throws IOException {
		switch (kind) {
		case 3: // name check
			if (!names.containsKey(id))
				return 0;
			out.write(Mid.encodeString(names.get(id)));
			return 4;
		case 1: { // register the typed name
			String name = new String(request, "UTF-8").toUpperCase();
			for (Map.Entry<String, String> e : names.entrySet())
				if (e.getValue().equals(name) && !e.getKey().equals(id))
					return 2;
			names.put(id, name);
			return 0;
		}
		case 141: { // a score
			if (!names.containsKey(id))
				return 1;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
			in.skipBytes(1 + 22 + 1); // what, the play statistics, 5
			Mid.readString(in); // pay code
			Mid.readString(in); // version
			int score = in.readInt();
			if (!scores.containsKey(id) || score > scores.get(id)) {
				scores.put(id, score);
				times.put(id, System.currentTimeMillis());
			}
			List<String> ranked = new ArrayList<>(scores.keySet());
			ranked.sort((a, b) -> scores.get(b) - scores.get(a));
			List<String> shown = ranked.subList(0, Math.min(10, ranked.size()));
			out.writeByte(shown.size());
			out.writeInt(ranked.indexOf(id) + 1);
			for (String player : shown) {
				out.writeInt(scores.get(player));
				out.write(Mid.encodeString(names.get(player)));
				out.write((player + "000").substring(0, 3).getBytes("UTF-8"));
				out.writeLong(times.get(player));
			}
			return 0;
		}
		default:
			return 6;
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = is.read(buf)) != -1;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		HighscoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
		System.out.println("highscore stand-in on localhost:" + s.port());
	}
}
