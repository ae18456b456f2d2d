/*
 * Stand-in for the music API server (ApiHandler.php?action=fm), which can't be had here, for the
 * tests and the launcher: serves catalog.tsv and media/ to a JVM proxied to it (http.proxyHost).
 */
package com.elbenia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicApiServer {

	private File mDir;
	private List<String[]> mRows = new ArrayList<String[]>();
	private HttpServer mServer;

	public static MusicApiServer start() throws IOException {
		return new MusicApiServer(new File(System.getProperty("musicapi.dir", "stubs/musicapi")));
	}

	private MusicApiServer(File dir) throws IOException {
		mDir = dir;
		for (String line : Files.readAllLines(new File(dir, "catalog.tsv").toPath())) {
			if (line.length() > 0 && !line.startsWith("#")) mRows.add(line.split("\t"));
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					// Proxy requests carry an absolute URI, so only its path decides the route.
					String path = ex.getRequestURI().getPath();
					if (path.equals("/ApiHandler.php")) api(ex);
					else if (path.startsWith("/media/")) media(ex, path.substring(7));
					else send(ex, 404, "text/plain", new byte[0]);
				} finally {
					ex.close();
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public void proxyJvm() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	/**
	 * A song's duration in ms for a player data source: its URL, or its cache file named by title.
	 */
	public int durationOf(String source) {
		for (String[] r : mRows) {
			if (r[0].equals("music") && (source.equals(r[8]) || source.endsWith("/" + r[3] + ".mp3"))) {
				return Integer.parseInt(r[6]);
			}
		}
		return -1;
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), p);
		form(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), p);
		String type = p.get("type"), parent = p.get("parentId"), status = "200";
		StringBuilder data = new StringBuilder();
		if (!"fm".equals(p.get("action"))) {
			status = "404";
		} else if ("class".equals(type)) {
			for (String[] r : rows("class", 0, "class")) item(data, "id", r[1], "title", r[2]);
		} else if (!"list".equals(type) && !"music".equals(type) || parent == null) {
			status = "400";
		} else if (rows(type.equals("list") ? "class" : "list", 1, parent).isEmpty()) {
			status = "404";
		} else if (type.equals("list")) {
			for (String[] r : rows("list", 2, parent)) {
				item(data, "id", r[1], "title", r[3], "count", "" + rows("music", 2, r[1]).size(),
						"parentId", r[2], "picWww", r[4], "picBox", r[4], "picPhone", r[4]);
			}
		} else {
			List<String[]> l = rows("music", 2, parent);
			if ("random".equals(p.get("order"))) Collections.shuffle(l);
			try {
				long page = Integer.parseInt(p.containsKey("page") ? p.get("page") : "1");
				long size = p.containsKey("size") ? Integer.parseInt(p.get("size")) : l.size();
				if (page < 1 || size < 0) throw new NumberFormatException();
				for (long i = (page - 1) * size; i < Math.min(page * size, l.size()); i++) {
					String[] r = l.get((int) i);
					item(data, "id", r[1], "title", r[3], "singerName", r[4], "album", r[5], "image", r[7],
							"duration", r[6], "fileUrl", r[8], "parentId", r[2]);
				}
			} catch (NumberFormatException e) {
				status = "400";
			}
		}
		if (!status.equals("200")) data.setLength(0);
		// Volley reads the body as ISO-8859-1 unless the charset is named.
		send(ex, 200, "application/json; charset=utf-8",
				("{\"status\":\"" + status + "\",\"data\":[" + data + "]}").getBytes("UTF-8"));
	}

	private void media(HttpExchange ex, String name) throws IOException {
		File f = new File(mDir, "media/" + name);
		// Plain file names only, so a request cannot reach outside media/.
		if (name.contains("..") || name.contains("/") || name.contains("\\") || !f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		// The downloader resumes a partial file with "bytes=N-"; other range forms get the whole file.
		if (range == null || !range.matches("bytes=\\d{1,9}-")) {
			send(ex, 200, type, b);
			return;
		}
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		if (from >= b.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
		send(ex, 206, type, Arrays.copyOfRange(b, from, b.length));
	}

	// The catalog rows of one kind whose column col holds value (column 2 is the parentId).
	private List<String[]> rows(String kind, int col, String value) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] r : mRows) {
			if (r[0].equals(kind) && r[col].equals(value)) l.add(r);
		}
		return l;
	}

	private static void form(String s, Map<String, String> p) throws IOException {
		if (s == null) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void item(StringBuilder sb, String... kv) {
		sb.append(sb.length() == 0 ? "{" : ",{");
		for (int i = 0; i < kv.length; i += 2) {
			String v = kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"");
			sb.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":\"").append(v).append('"');
		}
		sb.append('}');
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// HttpServer takes -1 for "no body"; 0 would mean chunked.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
