/*
 * Stand-in for the game's high-score server, which can't be reached here. It keeps the scores in
 * memory and answers the two calls that HighScoreServiceClient makes:
 *   GET /post?i=ID&n=NAME&s=ENCODED_SCORE&v=VERSION  keeps each id's best score and latest name
 *   GET /get?i=ID&v=VERSION&l=COUNT&f=t|h&t=g|l      the top COUNT scores as text lines or HTML
 * There are no countries here: a player's country is the address it posted from.
 * Start: java -cp target/classes com.example.highscores.HighScoreServer PORT
 */
package com.example.highscores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {

	/** The key the client encodes scores with. */
	private static final String SECRET_KEY = "YOUR_SECRET_KEY";

	private final Map<String, String> names = new HashMap<String, String>();
	private final Map<String, Integer> scores = new HashMap<String, Integer>();
	private final Map<String, String> countries = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("High-score stand-in on port " + server.getAddress().getPort());
	}

	/** Starts a server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		final HighScoreServer scores = new HighScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/post", exchange -> scores.answer(exchange, true));
		server.createContext("/get", exchange -> scores.answer(exchange, false));
		server.start();
		return server;
	}

	private void answer(HttpExchange exchange, boolean post) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String country = exchange.getRemoteAddress().getAddress().getHostAddress();
		int status = 200;
		String type = "text/plain";
		String body;
		try {
			if (post) {
				body = post(query.get("i"), query.get("n"), decodeScore(query.get("s")), country);
			} else {
				boolean html = "h".equals(query.get("f"));
				List<String[]> top = top(Integer.parseInt(query.get("l")),
						"l".equals(query.get("t")) ? country : null);
				body = html ? toHtml(top) : toText(top);
				type = html ? "text/html" : type;
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "bad request: " + e.getMessage() + "\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Undoes the client's encoding: each byte was XORed with the key, cycling through it. */
	static int decodeScore(String encoded) {
		byte[] buf = encoded.getBytes(StandardCharsets.UTF_8);
		byte[] key = SECRET_KEY.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < buf.length; i++) {
			buf[i] ^= key[i % key.length];
		}
		return Integer.parseInt(new String(buf, StandardCharsets.UTF_8));
	}

	/** A score of -1 only names the player. */
	private synchronized String post(String id, String name, int score, String country) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("no id");
		}
		names.put(id, name == null ? "" : name);
		countries.put(id, country);
		if (score >= 0) {
			scores.merge(id, score, Math::max);
		}
		return "OK\n";
	}

	/** Name and score of the best scores, best first; a country keeps only its players. */
	private synchronized List<String[]> top(int count, String country) {
		List<String> ids = new ArrayList<String>(scores.keySet());
		ids.removeIf(id -> country != null && !country.equals(countries.get(id)));
		ids.sort((a, b) -> scores.get(b) - scores.get(a));
		List<String[]> top = new ArrayList<String[]>();
		for (String id : ids.subList(0, Math.min(Math.max(count, 0), ids.size()))) {
			top.add(new String[] { names.get(id), String.valueOf(scores.get(id)) });
		}
		return top;
	}

	private static String toText(List<String[]> top) {
		StringBuilder text = new StringBuilder();
		for (String[] row : top) {
			text.append(row[0]).append('\t').append(row[1]).append('\n');
		}
		return text.toString();
	}

	private static String toHtml(List<String[]> top) {
		StringBuilder html = new StringBuilder("<html><body><table>\n<tr><th>#</th><th>Name</th><th>Score</th></tr>\n");
		for (int i = 0; i < top.size(); i++) {
			html.append("<tr><td>").append(i + 1).append("</td><td>").append(escape(top.get(i)[0]))
					.append("</td><td>").append(top.get(i)[1]).append("</td></tr>\n");
		}
		return html.append("</table></body></html>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
