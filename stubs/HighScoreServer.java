// A small stand-in for the game's high-score server, written from the client code (MenuScreen:
// sendRequest, readResponse, writeTree, serializeNode and the five requests), for local runs and
// tests on loopback. State is kept in memory only.
//   run:   java stubs/HighScoreServer.java [port]     (127.0.0.1, default port 8642, any path)
//   tests: HighScoreServer s = HighScoreServer.start(0); ... s.port() ... s.stop();
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.zip.CRC32;

/**
 * Serves every path on 127.0.0.1. handle reads the whole body, unframe descrambles it and checks
 * its CRC-32, parse turns the payload into a node tree, and answer dispatches on the X-R-type
 * header to one of five request kinds, writing leaf nodes that handle wraps in a seed-0 frame.
 * Every request but register needs a uid already in names, taken from X-User-uid or, for login,
 * from node 13, so register or seed has to come first. answer and seed are synchronized over the
 * four maps, so requests and seed calls from a test thread do not interleave. A thrown parse or
 * lookup error becomes status 400 in X-Status.
 */
public class HighScoreServer implements HttpHandler {

	/** One node of a payload tree: u16 type, u16 length, value; types with bit 0x8000 hold children. */
	static final class Node { int type; byte[] value; List<Node> kids; }

	private final HttpServer http;
	private final Map<String, String> names = new TreeMap<String, String>();	// uid -> name, uids in registration order
	private final Map<String, Integer> scores = new HashMap<String, Integer>();	// "uid/type" and "uid/type/period" -> best score
	private final Map<String, Integer> periods = new HashMap<String, Integer>();	// uid -> period stamp of the last send_results
	private final Map<String, byte[]> flags = new HashMap<String, byte[]>();		// uid -> achievement flags, ORed

	public HighScoreServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static HighScoreServer start(int port) throws IOException {
		return new HighScoreServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HighScoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("high-score stand-in on http://127.0.0.1:" + server.port() + "/");
	}

	/** Every reply is HTTP 200; the application status goes in X-Status, the body is a seed-0 frame or empty. */
	public void handle(HttpExchange ex) throws IOException {
		byte[] reply = new byte[0];
		int status;
		try {
			byte[] payload = unframe(readAll(ex.getRequestBody()));
			List<Node> request = parse(payload, 0, payload.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			status = answer(ex.getRequestHeaders().getFirst("X-R-type"), ex.getRequestHeaders().getFirst("X-User-uid"),
					request, new DataOutputStream(out));
			if (out.size() > 0)
				reply = frame(out.toByteArray());
		} catch (Exception e) {
			status = 400;
		}
		ex.getResponseHeaders().set("X-Status", Integer.toString(status));
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);	// -1 sends Content-Length: 0
		ex.getResponseBody().write(reply);
		ex.close();
	}

	synchronized int answer(String type, String uid, List<Node> req, DataOutputStream out) throws IOException {
		if ("register".equals(type)) {
			uid = String.format("u%06d", names.size() + 1);
			names.put(uid, utf(req, 12));
			leaf(out, 13, utf(uid));
			leaf(out, 14, utf(""));
			return 200;
		}
		if ("login".equals(type))
			uid = utf(req, 13);
		if (uid == null || !names.containsKey(uid))
			return 400;
		if ("login".equals(type)) {
			leaf(out, 15, new byte[] { 1 });
			return 200;
		}
		if ("change_name".equals(type)) {
			names.put(uid, utf(req, 12));
			leaf(out, 15, new byte[] { 1 });
			leaf(out, 14, utf(""));
			return 200;
		}
		if ("send_results".equals(type)) {
			List<Node> entries = get(req, 0x9000).kids;
			for (Node e : entries)
				if (find(e.kids, 19) != null)
					periods.put(uid, in(e.kids, 19).readInt());
			for (Node e : entries) {
				String key = uid + "/" + in(e.kids, 22).readUnsignedByte();
				int score = in(e.kids, 18).readInt();
				if (score > 0) {
					keepMax(key, score);
					if (periods.containsKey(uid))
						keepMax(key + "/" + periods.get(uid), score);
				}
			}
			Node f = find(req, 24);
			if (f != null) {
				byte[] old = flags.get(uid);
				byte[] now = f.value.clone();
				for (int i = 0; old != null && i < old.length && i < now.length; i++)
					now[i] |= old[i];
				flags.put(uid, now);
			}
			return 200;
		}
		if ("get_stats".equals(type)) {
			int rows = Math.min(50, in(req, 21).readUnsignedByte());
			// variant 1: the requester's current period only; otherwise all time
			final String board = "/" + in(req, 22).readUnsignedByte()
					+ (in(req, 20).readUnsignedByte() == 1 ? "/" + periods.get(uid) : "");
			boolean includeMine = in(req, 28).readUnsignedByte() == 1;
			Integer mine = scores.get(uid + board);
			List<String> ranked = new ArrayList<String>();
			for (String u : names.keySet())
				if (scores.containsKey(u + board))
					ranked.add(u);
			// stable sort: ties keep registration order
			Collections.sort(ranked, (a, b) -> scores.get(b + board).compareTo(scores.get(a + board)));
			if (includeMine && mine == null)
				ranked.clear();
			int count = Math.min(rows, ranked.size());
			leaf(out, 26, i32(count));
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (int i = 0; i < count; i++) {
				ByteArrayOutputStream entry = new ByteArrayOutputStream();
				DataOutputStream e = new DataOutputStream(entry);
				String u = ranked.get(i);
				leaf(e, 12, utf(names.get(u)));
				leaf(e, 18, i32(scores.get(u + board)));
				if (u.equals(uid))
					leaf(e, 25, new byte[] { 1 });
				leaf(new DataOutputStream(list), 0x9001, entry.toByteArray());
			}
			if (count > 0)
				leaf(out, 0x9000, list.toByteArray());
			leaf(out, 18, i32(mine == null ? 0 : mine));
			return includeMine && mine == null ? 402 : 200;
		}
		return 400;
	}

	/** Adds another player with an all-time best score for one game type (tests, demos). */
	public synchronized void seed(String name, int type, int score) {
		String uid = String.format("u%06d", names.size() + 1);
		names.put(uid, name);
		keepMax(uid + "/" + type, score);
	}

	private void keepMax(String key, int score) {
		Integer old = scores.get(key);
		if (old == null || old < score)
			scores.put(key, score);
	}

	// ---- frames and node trees ----

	/** Reads a frame (seed, exponent ^ key, modulus ^ rand0, L, payload, CRC-32) as readResponse does. */
	static byte[] unframe(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int seed = in.readInt(), key = seed * -seed, exponent = in.readInt() ^ key, rand = key * -key;
		int modulus = in.readInt() ^ rand, length = in.readInt();
		if (length < 0 || length > 2 * 1024 * 1024)
			throw new IOException("bad length " + length);
		byte[] payload = new byte[length];
		in.readFully(payload);
		for (int i = length - 1; i >= 0; i--)
			payload[i] ^= (byte) (rand = rand * exponent % modulus);
		if (in.readInt() != crc(payload))
			throw new IOException("bad CRC");
		return payload;
	}

	/** Writes a frame with seed 0 (no scrambling), the header the client itself sends. */
	static byte[] frame(byte[] payload) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(0);
		out.writeInt(125);
		out.writeInt(0x2AAAAB);
		out.writeInt(payload.length);
		out.write(payload);
		out.writeInt(crc(payload));
		return buf.toByteArray();
	}

	static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	static List<Node> parse(byte[] b, int off, int end) throws IOException {
		List<Node> nodes = new ArrayList<Node>();
		while (off < end) {
			if (off + 4 > end)
				throw new IOException("truncated node");
			Node n = new Node();
			n.type = (b[off] & 255) << 8 | b[off + 1] & 255;
			int length = (b[off + 2] & 255) << 8 | b[off + 3] & 255;
			if ((off += 4) + length > end)
				throw new IOException("node overruns its parent");
			n.value = Arrays.copyOfRange(b, off, off + length);
			if ((n.type & 0x8000) != 0)
				n.kids = parse(b, off, off + length);
			nodes.add(n);
			off += length;
		}
		return nodes;
	}

	static Node find(List<Node> nodes, int type) {
		for (Node n : nodes)
			if (n.type == type)
				return n;
		return null;
	}

	static Node get(List<Node> nodes, int type) throws IOException {
		Node n = find(nodes, type);
		if (n == null)
			throw new IOException("no node " + type);
		return n;
	}

	static DataInputStream in(List<Node> nodes, int type) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(get(nodes, type).value));
	}

	static String utf(List<Node> nodes, int type) throws IOException {
		return in(nodes, type).readUTF();
	}

	static void leaf(DataOutputStream out, int type, byte[] value) throws IOException {
		out.writeShort(type);
		out.writeShort(value.length);
		out.write(value);
	}

	static byte[] utf(String s) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		new DataOutputStream(buf).writeUTF(s);
		return buf.toByteArray();
	}

	static byte[] i32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
