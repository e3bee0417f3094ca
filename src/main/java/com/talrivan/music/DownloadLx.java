/*
 * Keeps a list of download records, fetches each URL on its own thread into a private "dl" folder
 * under the app's files directory, then copies the finished file to a public place chosen by a
 * stored setting. The choices are the Downloads, Music or Movies folder (through MediaStore on API
 * 29 and up, plain files before that) or a folder the user picked as a document tree. Every change
 * rewrites a JSON index, which the constructor reads back; downloads that were still queued or
 * running become failures. One Watcher hears each change, including changes made on download
 * threads, and during a transfer it is called at most once per 400 ms. The state string in Rec
 * drives both pct and text.
 */
package com.talrivan.music;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 原生下载管理。 */
public class DownloadLx {
	/**
	 * Called after every change to the records, on the caller's thread or on a download thread.
	 */
	public interface Watcher { void onDlChanged(); }

	/**
	 * state starts as "排队". run moves it to "下载中", then to "完成", and to "已保存" if the public copy
	 * succeeds, or to "失败" on any error. Download threads write these fields without a lock.
	 */
	public static class Rec {
		public String id = "", name = "", url = "", state = "排队", err = "", savedTo = "";
		public long total = 0, done = 0, t = 0;
		public File file;
		/**
		 * Finished states force 100. Otherwise the value is capped at 99, and is 0 while the size
		 * is unknown. For example, total 5,000,000 and done 2,500,000 give 50.
		 */
		public int pct() { if (state.equals("完成") || state.equals("已保存") || state.equals("失败")) return 100; if (total <= 0) return 0; return (int) Math.min(99, done * 100 / total); }
		/**
		 * Size uses total when the server gave one, else the bytes received so far, at 1048576
		 * bytes per MB. For example, 3145728 shows as "3.0 MB".
		 */
		public String text() { String s = String.format(Locale.US, "%.1f MB", (total > 0 ? total : done) / 1048576.0); if (state.equals("下载中")) return "下载中 " + pct() + "%　" + s; if (state.equals("已保存")) return "已保存 → " + savedTo; if (state.equals("失败")) return "失败：" + err; return state + "　" + s; }
	}

	/**
	 * Needed for SharedPreferences, the content resolver and the files directory.
	 */
	private final Context ctx;
	private final SharedPreferences sp;
	/**
	 * Holds "id.part" while a download runs, "id_name" once it is done, and "index.json".
	 */
	private final File dir;
	/**
	 * Kept in insertion order; save writes this order, and list sorts a copy.
	 */
	private final List<Rec> recs = new ArrayList<Rec>();
	private Watcher watcher;
	/**
	 * Static, so ids stay unique across instances in the same process.
	 */
	private static long lastId;

	/**
	 * Runs load synchronously, before any download thread can exist.
	 */
	public DownloadLx(Context ctx) {
		this.ctx = ctx;
		this.dir = new File(ctx.getFilesDir(), "dl");
		if (!dir.exists()) dir.mkdirs();
		this.sp = ctx.getSharedPreferences("lx_dl", Context.MODE_PRIVATE);
		load();
	}

	public void setWatcher(Watcher w) { this.watcher = w; }
	/**
	 * Swallows any exception from the watcher, so a failing listener cannot abort a download or
	 * skip the save that comes before the call.
	 */
	private void notifyChanged() { try { if (watcher != null) watcher.onDlChanged(); } catch (Throwable e) {} }

	/**
	 * Newest first by start time t; the returned list is a new copy, so sorting it leaves recs
	 * untouched.
	 */
	public List<Rec> list() {
		List<Rec> l = new ArrayList<Rec>(recs);
		Collections.sort(l, new Comparator<Rec>() { public int compare(Rec a, Rec b) { return Long.compare(b.t, a.t); } });
		return l;
	}

	/**
	 * 0 = Downloads, 1 = Music, 2 = Movies, 3 = the picked tree; the values match WHERE_NAMES and
	 * the branches in saveTo. The default is 0.
	 */
	public int where() { return sp.getInt("where", 0); }
	public void setWhere(int w) { sp.edit().putInt("where", w).apply(); }
	public static final String[] WHERE_NAMES = {"下载 / 灵犀音乐", "音乐 / 灵犀音乐", "电影 / 灵犀音乐", "自己选个文件夹…"};
	/**
	 * Out-of-range values show the first name.
	 */
	public String whereName() { int w = where(); return w >= 0 && w < WHERE_NAMES.length ? WHERE_NAMES[w] : WHERE_NAMES[0]; }

	/** 开始下载，返回记录。 */
	public Rec start(final String url, final String ua, String cd, final String mime) {
		// The record is added, saved and announced before the thread starts, so callers see the
		// queued entry at once and start returns without waiting.
		final Rec rec = new Rec();
		// The id prefixes both file names in dir ("id.part", "id_name"), so two starts in one
		// millisecond still get different ids.
		rec.id = String.valueOf(lastId = Math.max(System.currentTimeMillis(), lastId + 1));
		rec.url = url;
		rec.t = System.currentTimeMillis();
		// cd is parsed as a Content-Disposition value.
		rec.name = guessName(url, cd, mime);
		synchronized (this) { recs.add(rec); } save(); notifyChanged();
		// Starts a new thread for every call, with no pool or limit.
		new Thread(new Runnable() { public void run() { DownloadLx.this.run(rec, ua, mime); } }).start();
		return rec;
	}

	/**
	 * Tries filename*=UTF-8'' (17 characters, then percent-decoded), then filename= (9
	 * characters), then the last URL path segment, then a timestamped name. For example,
	 * `attachment; filename="a b.mp3"; size=1` loses its quotes, is cut at ';' and becomes "a
	 * b.mp3".
	 */
	private static String guessName(String url, String cd, String mime) {
		String n = "";
		try {
			if (cd != null) {
				int i = cd.indexOf("filename*=UTF-8''");
				// j > 0, so a ';' in the very first position is not treated as a cut point.
				if (i >= 0) { n = cd.substring(i + 17).trim(); int j = n.indexOf(';'); if (j > 0) n = n.substring(0, j); n = URLDecoder.decode(n.trim().replace("\"", ""), "UTF-8"); }
				else { i = cd.indexOf("filename="); if (i >= 0) { n = cd.substring(i + 9).trim().replace("\"", ""); int j = n.indexOf(';'); if (j > 0) n = n.substring(0, j); n = n.trim(); } }
			}
		} catch (Throwable t) {}
		// Reached only when no header name was found; a failure to parse leaves n empty.
		if (n.isEmpty()) { try { String s = Uri.parse(url).getLastPathSegment(); if (s != null) n = Uri.decode(s); } catch (Throwable t) {} }
		if (n == null || n.trim().isEmpty()) {
			String ext = ".bin";
			// Checks run in order and the first match wins; a mime matching none keeps ".bin".
			if (mime != null) { if (mime.contains("mpeg") || mime.contains("mp3")) ext = ".mp3"; else if (mime.contains("wav")) ext = ".wav"; else if (mime.contains("mp4")) ext = ".mp4"; else if (mime.contains("webm")) ext = ".webm"; }
			n = "灵犀音乐_" + System.currentTimeMillis() + ext;
		}
		// Replaces characters that are illegal in file names, and CR/LF, with '_'.
		n = n.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
		// Keeps the last 80 characters so the extension survives; a 100-character name loses its
		// first 20.
		if (n.length() > 80) n = n.substring(n.length() - 80);
		return n;
	}

	/**
	 * Runs on the download thread. The body goes to "id.part" and is renamed to "id_name" only
	 * after a complete read, and a failed rename keeps the .part file as the result. After
	 * reaching "完成" it attempts the public copy for the current where(); a null result leaves the
	 * state at "完成".
	 */
	private void run(Rec r, String ua, String mime) {
		HttpURLConnection c = null; InputStream in = null; OutputStream out = null;
		try {
			r.state = "下载中"; notifyChanged();
			c = (HttpURLConnection) new URL(r.url).openConnection();
			// Falls back to "LxAndroid" when the user agent is null or empty.
			c.setRequestProperty("User-Agent", (ua != null && !ua.isEmpty()) ? ua : "LxAndroid");
			// Sends the WebView's cookies for this URL; any lookup failure is ignored, and the
			// request goes out without them.
			try { String ck = CookieManager.getInstance().getCookie(r.url); if (ck != null && !ck.isEmpty()) c.setRequestProperty("Cookie", ck); } catch (Throwable e) {}
			c.setConnectTimeout(15000); c.setReadTimeout(30000);
			// getContentLength is -1 when the length is unknown, which becomes 0 here. For 4xx or
			// 5xx statuses, getInputStream throws and the catch marks the record failed.
			c.connect(); r.total = Math.max(0, c.getContentLength());
			in = c.getInputStream();
			File tmp = new File(dir, r.id + ".part");
			File fin = new File(dir, r.id + "_" + r.name);
			out = new FileOutputStream(tmp);
			// last starts at 0, so the first chunk notifies at once.
			byte[] buf = new byte[128 * 1024]; int n; long last = 0;
			while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); r.done += n; long now = System.currentTimeMillis(); if (now - last > 400) { last = now; notifyChanged(); } }
			// The streams are closed and set to null before the rename, so finally does not close
			// them again.
			out.flush(); out.close(); out = null; in.close(); in = null;
			if (tmp.renameTo(fin)) r.file = fin; else r.file = tmp;
			// With an unknown length, total becomes the byte count, so text shows the final size.
			if (r.total <= 0) r.total = r.done;
			r.state = "完成"; save(); notifyChanged();
			String saved = saveTo(r, where());
			if (saved != null) { r.state = "已保存"; r.savedTo = saved; save(); notifyChanged(); }
		} catch (Throwable t) {
			// A null message is stored as the text "null"; a partial .part file stays in dir.
			r.state = "失败"; r.err = String.valueOf(t.getMessage()); save(); notifyChanged();
		} finally {
			try { if (out != null) out.close(); } catch (Throwable t) {}
			try { if (in != null) in.close(); } catch (Throwable t) {}
			try { if (c != null) c.disconnect(); } catch (Throwable t) {}
		}
	}

	/**
	 * Matches extensions case-insensitively, so "A.MP3" gives audio/mpeg; unknown names give
	 * application/octet-stream.
	 */
	private String mimeOf(String name) {
		String s = name == null ? "" : name.toLowerCase();
		if (s.endsWith(".mp3")) return "audio/mpeg";
		if (s.endsWith(".wav")) return "audio/wav";
		if (s.endsWith(".flac")) return "audio/flac";
		if (s.endsWith(".m4a")) return "audio/mp4";
		if (s.endsWith(".mp4")) return "video/mp4";
		if (s.endsWith(".webm")) return "video/webm";
		if (s.endsWith(".lrc")) return "text/plain";
		if (s.endsWith(".jpg") || s.endsWith(".jpeg")) return "image/jpeg";
		if (s.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	/** 保存到指定目录；返回保存位置描述，失败 null。 */
	public String saveTo(Rec r, int where) {
		// Returns null when the file is missing or empty, when no tree is stored for where 3, or
		// on any failure. Any where other than 1, 2 or 3 goes to Downloads.
		try {
			File f = r.file; if (f == null || !f.isFile() || f.length() <= 0) return null;
			String name = r.name; String mime = mimeOf(name);
			if (where == 3) {
				String t = sp.getString("tree", "");
				if (t == null || t.isEmpty()) return null;
				return saveToTree(Uri.parse(t), f, name, mime);
			}
			String rel; Uri col;
			// Each choice pairs a top-level public folder with its MediaStore collection.
			if (where == 1) { rel = Environment.DIRECTORY_MUSIC + "/灵犀音乐"; col = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; }
			else if (where == 2) { rel = Environment.DIRECTORY_MOVIES + "/灵犀音乐"; col = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; }
			else { rel = Environment.DIRECTORY_DOWNLOADS + "/灵犀音乐"; col = MediaStore.Downloads.EXTERNAL_CONTENT_URI; }
			// MediaStore path on API 29 and up; the returned text is relative, for example
			// "Music/灵犀音乐/a.mp3".
			if (Build.VERSION.SDK_INT >= 29) {
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
				cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
				// The pending flag is cleared after the copy.
				try { cv.put(MediaStore.MediaColumns.IS_PENDING, 1); } catch (Throwable e) {}
				Uri uri = ctx.getContentResolver().insert(col, cv);
				// If the insert with the pending flag returns null, it is retried once without it.
				if (uri == null) { cv.remove(MediaStore.MediaColumns.IS_PENDING); uri = ctx.getContentResolver().insert(col, cv); }
				if (uri == null) return null;
				OutputStream o = ctx.getContentResolver().openOutputStream(uri);
				if (o == null) return null;
				// A failed copy deletes the pending entry, so nothing half written is left behind.
				try (o; InputStream in = new FileInputStream(f)) { byte[] b = new byte[128 * 1024]; int n; while ((n = in.read(b)) > 0) o.write(b, 0, n); o.flush(); }
				catch (Throwable e) { try { ctx.getContentResolver().delete(uri, null, null); } catch (Throwable x) {} return null; }
				// A failure to clear the pending flag is ignored, and the save still counts as
				// done.
				try { ContentValues cv2 = new ContentValues(); cv2.put(MediaStore.MediaColumns.IS_PENDING, 0); ctx.getContentResolver().update(uri, cv2, null, null); } catch (Throwable e) {}
				return rel + "/" + name;
			} else {
				// Before API 29, the file is written directly into the public folder and the
				// absolute path is returned.
				String type = where == 1 ? Environment.DIRECTORY_MUSIC : where == 2 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
				File d = new File(Environment.getExternalStoragePublicDirectory(type), "灵犀音乐");
				if (!d.exists()) d.mkdirs();
				File dst = new File(d, name);
				// FileOutputStream truncates, so an existing file with the same name is
				// overwritten.
				copy(f, dst);
				return dst.getAbsolutePath();
			}
		} catch (Throwable t) { return null; }
	}

	/**
	 * Creates the document at the root of the picked tree. The decoded document URI string becomes
	 * the location text.
	 */
	private String saveToTree(Uri tree, File f, String name, String mime) {
		try {
			String docId = DocumentsContract.getTreeDocumentId(tree);
			Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
			Uri doc = DocumentsContract.createDocument(ctx.getContentResolver(), parentUri, mime, name);
			if (doc == null) return null;
			OutputStream o = ctx.getContentResolver().openOutputStream(doc);
			if (o == null) return null;
			try (o; InputStream in = new FileInputStream(f)) { byte[] b = new byte[128 * 1024]; int n; while ((n = in.read(b)) > 0) o.write(b, 0, n); o.flush(); }
			return Uri.decode(doc.toString());
		} catch (Throwable t) { return null; }
	}

	/**
	 * Overwrites b, using a 128 KiB buffer like the other copies.
	 */
	private static void copy(File a, File b) throws Exception { try (InputStream i = new FileInputStream(a); OutputStream o = new FileOutputStream(b)) { byte[] buf = new byte[128 * 1024]; int n; while ((n = i.read(buf)) > 0) o.write(buf, 0, n); o.flush(); } }

	/** 自己选的文件夹（SAF tree uri） */
	public void setTree(Uri tree) { try { sp.edit().putString("tree", tree.toString()).putInt("where", 3).apply(); } catch (Throwable t) {} }

	/**
	 * Deletes only the private copy (final or .part), not the public copy, and always returns
	 * true.
	 */
	public boolean remove(Rec r) {
		try { if (r.file != null && r.file.isFile()) r.file.delete(); } catch (Throwable t) {}
		synchronized (this) { recs.remove(r); } save(); notifyChanged(); return true;
	}

	/**
	 * Kept inside dir, next to the downloaded files.
	 */
	private File idx() { return new File(dir, "index.json"); }
	/**
	 * Rewrites the whole index on every change. File paths are not stored; load rebuilds them from
	 * id and name. Download threads call it too, so it runs under the lock that guards recs.
	 */
	private synchronized void save() {
		try {
			JSONArray a = new JSONArray();
			for (Rec r : recs) { JSONObject o = new JSONObject(); o.put("id", r.id); o.put("name", r.name); o.put("url", r.url); o.put("total", r.total); o.put("done", r.done); o.put("state", r.state); o.put("err", r.err); o.put("saved", r.savedTo); o.put("t", r.t); a.put(o); }
			// Replaces the whole file with UTF-8 JSON; a write failure is silently dropped.
			try (FileOutputStream os = new FileOutputStream(idx())) { os.write(a.toString().getBytes("UTF-8")); }
		} catch (Throwable t) {}
	}
	/**
	 * Records whose final or .part file is missing are dropped. A missing state defaults to "完成".
	 * A parse error stops the loop but keeps the records read so far.
	 */
	private void load() {
		try {
			File f = idx(); if (!f.isFile()) return;
			// The file length is cast to int; the loop repeats read until the buffer is full or
			// the stream ends.
			byte[] b = new byte[(int) f.length()]; int off = 0, n;
			try (FileInputStream is = new FileInputStream(f)) { while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) off += n; }
			JSONArray a = new JSONArray(new String(b, "UTF-8"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Rec r = new Rec(); r.id = o.optString("id"); r.name = o.optString("name"); r.url = o.optString("url"); r.total = o.optLong("total"); r.done = o.optLong("done"); r.state = o.optString("state", "完成"); r.err = o.optString("err"); r.savedTo = o.optString("saved"); r.t = o.optLong("t");
				// Prefers the renamed file and falls back to the .part file.
				r.file = new File(dir, r.id + "_" + r.name); if (!r.file.isFile()) r.file = new File(dir, r.id + ".part");
				// Work that was queued or running cannot resume, so it is shown as failed.
				if (r.file.isFile()) { if ("下载中".equals(r.state) || "排队".equals(r.state)) { r.state = "失败"; r.err = "App 重启，下载中断"; } recs.add(r); }
			}
		} catch (Throwable t) {}
	}
}
