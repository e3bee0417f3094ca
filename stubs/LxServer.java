/*
 * Stand-in for the music server the app talks to, which is not in this repository: it serves a
 * folder of songs on 127.0.0.1 with only the routes the app and its page call, all computed from
 * the folder. A song is an audio file; beside it may stand <base>.lrc, <base>.lrc.kar and a
 * <base>.png or <base>.jpg cover. Start it with: java stubs/LxServer.java FOLDER PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class LxServer {
	static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "wav", "audio/wav", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg", "flac", "audio/flac", "png", "image/png", "jpg", "image/jpeg");

	public static void main(String[] a) throws Exception {
		start(new File(a[0]), Integer.parseInt(a[1]));
		System.out.println("LxServer: " + new File(a[0]).getAbsolutePath() + " on http://127.0.0.1:" + a[1] + "/");
	}

	/** Serves dir on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
	public static HttpServer start(final File dir, int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", x -> { try { handle(dir, x); } catch (Throwable e) { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } finally { x.close(); } });
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	static void handle(File dir, HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null) for (String kv : raw.split("&")) { int i = kv.indexOf('='); if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)); }
		String f = q.get("f") == null ? null : new File(q.get("f")).getName();
		File song = f == null ? null : new File(dir, f);
		String base = f == null ? "" : f.replaceAll("\\.[^.]*$", "");
		File lrc = new File(dir, base + ".lrc"), kar = new File(dir, base + ".lrc.kar"), cover = cover(dir, base);
		if (path.equals("/")) {
			StringBuilder b = new StringBuilder("<!doctype html><meta charset=utf-8><title>LxServer</title><ul>");
			for (String n : songs(dir)) b.append("<li><a href=\"/lx/audio?f=").append(enc(n)).append("&dl=1\">").append(n.replace("<", "&lt;")).append("</a>");
			send(x, 200, "text/html; charset=utf-8", b.append("</ul>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/lx/pagerev")) send(x, 200, "text/plain", String.valueOf(dir.lastModified()).getBytes());
		else if (path.equals("/lx/works") || path.equals("/lx/pub/allworks")) {
			List<String> l = new ArrayList<>(); for (String n : songs(dir)) l.add(json(n));
			send(x, 200, "application/json", ("[" + String.join(",", l) + "]").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/lx/work") && isSong(song)) {
			send(x, 200, "application/json", ("{\"name\":" + json(f) + ",\"size\":" + song.length() + ",\"lrc\":" + lrc.isFile() + ",\"kar\":" + kar.isFile()
				+ ",\"cover\":" + (cover != null) + "}").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/lx/audio") && isSong(song)) {
			if ("1".equals(q.get("dl"))) x.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + enc(f));
			file(x, song, TYPES.get(ext(f)));
		} else if (path.equals("/lx/lrc") && isSong(song) && lrc.isFile()) file(x, lrc, "text/plain; charset=utf-8");
		else if (path.equals("/lx/lrc/kar") && isSong(song) && kar.isFile()) file(x, kar, "application/json");
		else if (path.equals("/lx/cover") && isSong(song) && cover != null) file(x, cover, TYPES.get(ext(cover.getName())));
		else send(x, 404, "text/plain", "not found".getBytes());
	}

	/** The file, honouring "Range: bytes=a-b" (or a-, or -n) with 206; HEAD gets the headers alone. */
	static void file(HttpExchange x, File f, String type) throws IOException {
		long total = f.length(), from = 0, to = total - 1; int code = 200;
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		String r = x.getRequestHeaders().getFirst("Range");
		if (r != null && r.startsWith("bytes=")) {
			String[] p = r.substring(6).split(",")[0].trim().split("-", 2);
			if (p[0].isEmpty()) from = Math.max(0, total - Long.parseLong(p[1])); else { from = Long.parseLong(p[0]); if (!p[1].isEmpty()) to = Math.min(to, Long.parseLong(p[1])); }
			if (from > to) { x.getResponseHeaders().set("Content-Range", "bytes */" + total); send(x, 416, "text/plain", new byte[0]); return; }
			code = 206; x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		byte[] b = new byte[(int) (to - from + 1)];
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) { in.seek(from); in.readFully(b); }
		send(x, code, type, b);
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		boolean head = x.getRequestMethod().equals("HEAD");
		if (head) x.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
		x.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
		if (!head && b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	static List<String> songs(File dir) { List<String> l = new ArrayList<>(); String[] ns = dir.list(); if (ns != null) for (String n : ns) if (isSong(new File(dir, n))) l.add(n); l.sort(null); return l; }
	static boolean isSong(File f) { return f != null && f.isFile() && TYPES.containsKey(ext(f.getName())) && !TYPES.get(ext(f.getName())).startsWith("image"); }
	static File cover(File dir, String base) { for (String e : new String[]{"png", "jpg"}) if (new File(dir, base + "." + e).isFile()) return new File(dir, base + "." + e); return null; }
	static String ext(String n) { return n.substring(n.lastIndexOf('.') + 1).toLowerCase(); }
	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
	static String json(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
