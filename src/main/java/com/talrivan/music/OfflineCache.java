/*
 * Keeps an on-device copy of songs, lyrics, covers and list JSON fetched from a music service, and
 * answers a WebView's GET requests under /lx/ from that copy. intercept sends each request to a
 * handler that either serves a local file or returns null so the request proceeds normally. Audio
 * requests also queue a background download of the song and its lyrics and cover while the service
 * is reachable. A daemon probe thread polls the service every 10 s and sets the shared online
 * flag, which decides between serving list snapshots and refreshing them. An insertion-ordered
 * song index, guarded by idxLock and saved as index.json, records sizes and play times, and drives
 * eviction of the least recently played songs once stored audio passes 800 MiB.
 */
package com.talrivan.music;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public final class OfflineCache {

    /** base() 返回当前服务基址；log(msg) 写日志。 */
    public interface Host {
        String base();
        void log(String msg);
    }

    /**
     * The order of this list decides which file findAudio returns when one song exists under
     * several extensions, and the order in which baseOf tries suffixes.
     */
    private static final String[] AUDIO_EXTS = {"mp3", "wav", "m4a", "aac", "ogg", "flac"};
    /**
     * Cover extensions, probed in this order by findCover; deleteSongFiles removes every one of
     * them.
     */
    private static final String[] IMG_EXTS = {"png", "jpg", "jpeg", "webp", "svg", "gif"};

    /**
     * Eviction threshold on the summed index sizes: 800 × 1024 × 1024 = 838,860,800 bytes. Only
     * the audio lengths stored in entries count, not lyrics or covers.
     */
    private static final long AUDIO_CAP_BYTES = 800L * 1024L * 1024L;
    /**
     * Cap for lyrics, covers and index.json reads; readCapped returns null above it, so an
     * oversized body is dropped rather than truncated.
     */
    private static final long MAX_TEXT_BYTES = 4L * 1024L * 1024L;
    /**
     * Cap for list snapshots fetched by grabList.
     */
    private static final long MAX_LIST_BYTES = 8L * 1024L * 1024L;

    /**
     * Probe cadence; after stop() the probe thread can still run for up to one more interval plus
     * one probe.
     */
    private static final long PROBE_INTERVAL_MS = 10000;
    private static final int PROBE_TIMEOUT_MS = 2000;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Minimum gap, 600,000 ms, between attempts to fetch only lyrics or cover for a song whose
     * audio is already stored.
     */
    private static final long AUX_RETRY_MS = 10L * 60L * 1000L;
    /**
     * Minimum gap per snapshot key between queued list refreshes.
     */
    private static final long LIST_REFRESH_MS = 30000;
    /**
     * Minimum gap between unforced index saves, so frequent plays through touchPlay don't rewrite
     * index.json each time.
     */
    private static final long INDEX_SAVE_GAP_MS = 15000;

    private final Host host;
    private final File dir;
    private final File listDir;
    private final ExecutorService pool;

    /**
     * Base names with a download queued or running; a failed add() means one already exists, so
     * concurrent audio requests for one song start a single download.
     */
    private final Set<String> inflight = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Time of the last lyrics/cover-only attempt, per base name.
     */
    private final Map<String, Long> auxTryAt = Collections.synchronizedMap(
            new HashMap<String, Long>());
    /**
     * Time a list refresh was last queued, per snapshot key.
     */
    private final Map<String, Long> listGrabAt = Collections.synchronizedMap(
            new HashMap<String, Long>());
    /**
     * Keys whose snapshot save has been logged, so each key is logged once per instance.
     */
    private final Set<String> listLogged = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Guards index and the Entry objects in it. saveIndex takes saveLock before this lock, and
     * every caller of saveIndex releases idxLock first, which keeps the lock order consistent.
     */
    private final Object idxLock = new Object();
    /**
     * Song base name to metadata; insertion order is kept, but eviction sorts by play time
     * instead.
     */
    private final LinkedHashMap<String, Entry> index = new LinkedHashMap<String, Entry>();

    /**
     * Serializes saveIndex so two writers don't race on index.json.part.
     */
    private final Object saveLock = new Object();

    /**
     * Written only by the probe thread. It is false until the first probe finishes, so early
     * requests behave as offline: cached lists are served and no downloads start.
     */
    private volatile boolean online = false;
    /**
     * Set by stop(); the probe loop checks it before each round.
     */
    private volatile boolean stopped = false;
    /**
     * Time of the last index save attempt, read and written under saveLock.
     */
    private volatile long lastIndexSave = 0;

    /**
     * Sets up storage under the app's files directory, rebuilds the index from index.json and the
     * files present, and then starts the probe thread. Directory creation failures are swallowed;
     * later file operations then fail and the requests fall back to the network.
     */
    public OfflineCache(Context ctx, Host h) {
        this.host = h;
        this.dir = new File(ctx.getFilesDir(), "offline");
        this.listDir = new File(dir, "_lists");
        try {
            if (!dir.isDirectory()) dir.mkdirs();
            if (!listDir.isDirectory()) listDir.mkdirs();
        } catch (Throwable ignore) {}

        // Two daemon workers run all downloads and list refreshes, so at most two transfers run at
        // once and the threads don't keep the process alive.
        this.pool = Executors.newFixedThreadPool(2, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "lx-offline");
                t.setDaemon(true);
                return t;
            }
        });

        loadIndex();
        startProbe();

        // Startup summary. For example, 3 songs totalling 15,728,640 bytes log as 3 songs /
        // 15.0MB. Nothing is logged when the index is empty.
        if (host != null) {
            try {
                final int n;
                long bytes = 0;
                synchronized (idxLock) {
                    n = index.size();
                    for (Entry e : index.values()) bytes += e.size;
                }
                if (n > 0) {
                    host.log("离线缓存：本机已有 " + n + " 首 / " + mbText(bytes) + "MB（上限 800MB）");
                }
            } catch (Throwable ignore) {}
        }
    }

    /** Ends the probe thread and the workers; the owner calls it when it is destroyed. */
    public void stop() {
        // shutdown lets queued tasks finish but accepts no new ones; later scheduling attempts
        // throw inside their catch blocks and are dropped.
        stopped = true;
        pool.shutdown();
    }

    /** 把内存索引落盘。 */
    public void flush() {
        try { saveIndex(true); } catch (Throwable ignore) {}
    }

    /**
     * Answers only GET requests whose path begins with /lx/. Any other request, an unknown /lx/
     * path or any exception gives null, so the request proceeds normally. A dl=1 query skips the
     * cache entirely.
     */
    public WebResourceResponse intercept(WebResourceRequest req) {
        if (req == null) return null;
        try {
            String method = req.getMethod();
            if (method == null || !"GET".equalsIgnoreCase(method)) return null;
            Uri u = req.getUrl();
            if (u == null) return null;
            String path = u.getPath();
            if (path == null || !path.startsWith("/lx/")) return null;

            String f = null;
            // getQueryParameter throws on non-hierarchical URIs, hence each parameter read is
            // guarded on its own.
            try { f = u.getQueryParameter("f"); } catch (Throwable ignore) {}
            String dl = null;
            try { dl = u.getQueryParameter("dl"); } catch (Throwable ignore) {}
            if ("1".equals(dl)) return null;

            if (path.equals("/lx/audio")) {
                return audio(req, u, f);
            }
            if (path.equals("/lx/lrc/kar")) {
                return cachedText(f, ".lrc.kar", "application/json", "utf-8");
            }
            if (path.equals("/lx/lrc")) {
                return cachedText(f, ".lrc", "text/plain", "utf-8");
            }
            if (path.equals("/lx/cover")) {
                return cachedCover(f);
            }
            // All three list endpoints share one handler; the snapshot file name comes from
            // listKey.
            if (path.equals("/lx/works") || path.equals("/lx/work")
                    || path.equals("/lx/pub/allworks")) {
                return cachedList(path, f, u);
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Queues a download while online, then serves whatever is already on disk. On the first
     * request for a song the file is missing, so null lets the network stream it while the copy is
     * fetched in the background.
     */
    private WebResourceResponse audio(WebResourceRequest req, Uri u, String f) {
        try {
            String base = baseOf(f);
            if (base == null) return null;
            // Downloads use the scheme and authority the page requested from, and fall back to
            // Host.base() only when the URL has none.
            String origin = originOf(u);
            if (origin == null && host != null) origin = host.base();
            if (online) scheduleDownload(origin, f, base);

            File af = findAudio(base);
            if (af == null) return null;
            // Updates the last play time so eviction keeps recently played songs.
            touchPlay(base);
            return serveRange(af, audioMime(af.getName()), req);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Serves a file and honors a single byte range; only the first range of a comma-separated list
     * is used. With total 1000, bytes=200- gives start 200, end 999, length 800 and Content-Range
     * bytes 200-999/1000; bytes=-300 gives start 700; bytes=100-5000 clamps end to 999.
     */
    private WebResourceResponse serveRange(File f, String mime, WebResourceRequest req)
            throws IOException {
        long total = f.length();
        Map<String, String> hd = baseHeaders();
        hd.put("Accept-Ranges", "bytes");

        String range = header(req, "range");
        if (range != null && range.toLowerCase(Locale.US).startsWith("bytes=")) {
            long start = 0;
            long end = total - 1;
            boolean bad = false;
            String spec = range.substring(6).trim();
            int comma = spec.indexOf(',');
            if (comma >= 0) spec = spec.substring(0, comma).trim();
            int dash = spec.indexOf('-');
            // No dash: the header counts as malformed and the whole file is sent with 200 below.
            if (dash < 0) {
                bad = true;
            } else {
                String as = spec.substring(0, dash).trim();
                String bs = spec.substring(dash + 1).trim();
                try {
                    // The suffix form -N asks for the last N bytes; an N larger than the file
                    // starts at 0.
                    if (as.isEmpty()) {
                        long n = Long.parseLong(bs);
                        start = Math.max(0, total - n);
                    } else {
                        start = Long.parseLong(as);
                        if (!bs.isEmpty()) end = Long.parseLong(bs);
                    }
                } catch (Throwable ig) {
                    bad = true;
                }
            }
            if (!bad) {
                if (start < 0) start = 0;
                if (end >= total) end = total - 1;
                if (total <= 0 || start > end) {
                    hd.put("Content-Range", "bytes */" + total);
                    return new WebResourceResponse(mime, null, 416,
                            "Range Not Satisfiable", hd, new ByteArrayInputStream(new byte[0]));
                }
                final long len = end - start + 1;
                hd.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                hd.put("Content-Length", String.valueOf(len));
                FileInputStream in = new FileInputStream(f);
                // skip may move fewer bytes than asked, so the loop repeats until start is
                // reached; a zero return stops it instead of spinning.
                long skipped = 0;
                while (skipped < start) {
                    long k = in.skip(start - skipped);
                    if (k <= 0) break;
                    skipped += k;
                }
                // bounded cuts the stream at len bytes so the body matches Content-Length even
                // when end lies before the file's end.
                return new WebResourceResponse(mime, null, 206, "Partial Content", hd,
                        bounded(in, len));
            }
        }
        // No Range header, a unit other than bytes, or an unparsable spec all get the whole file.
        hd.put("Content-Length", String.valueOf(total));
        return new WebResourceResponse(mime, null, 200, "OK", hd, new FileInputStream(f));
    }

    /**
     * Serves a lyrics file named base plus suffix; a missing or empty file gives null, so the
     * request goes to the network.
     */
    private WebResourceResponse cachedText(String f, String suffix, String mime, String enc) {
        try {
            String base = baseOf(f);
            if (base == null) return null;
            File lf = new File(dir, base + suffix);
            if (!lf.isFile() || lf.length() == 0) return null;
            Map<String, String> hd = baseHeaders();
            hd.put("Content-Length", String.valueOf(lf.length()));
            return new WebResourceResponse(mime, enc, 200, "OK", hd, new FileInputStream(lf));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Serves the first nonempty cover found, with the MIME type taken from the file's extension.
     */
    private WebResourceResponse cachedCover(String f) {
        try {
            String base = baseOf(f);
            if (base == null) return null;
            File cf = findCover(base);
            if (cf == null) return null;
            String mime = coverMime(cf.getName());
            if (mime == null) return null;
            Map<String, String> hd = baseHeaders();
            hd.put("Content-Length", String.valueOf(cf.length()));
            return new WebResourceResponse(mime, null, 200, "OK", hd, new FileInputStream(cf));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Offline, serves the saved snapshot if it holds more than one byte. Online, it returns null
     * so the live response is used, and queues a refresh of the snapshot. A snapshot is thus
     * always a copy taken on an earlier online visit to the same list.
     */
    private WebResourceResponse cachedList(String path, String f, Uri u) {
        try {
            String key = listKey(path, f);
            if (!online) {
                File snap = new File(listDir, key);
                if (snap.isFile() && snap.length() > 1) {
                    Map<String, String> hd = baseHeaders();
                    hd.put("Content-Length", String.valueOf(snap.length()));
                    return new WebResourceResponse("application/json", "utf-8", 200, "OK", hd,
                            new FileInputStream(snap));
                }
                return null;
            }
            // u.toString() keeps the full query, so the refresh fetches the same URL the page
            // asked for.
            grabList(key, u.toString());
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Fetches a list URL on a worker and replaces its snapshot, at most once per 30 s per key. The
     * time is recorded before the fetch, so a failed fetch also waits out the gap.
     */
    private void grabList(final String key, final String url) {
        try {
            long now = System.currentTimeMillis();
            // Check and update happen under one lock so two requests for the same key can't both
            // pass.
            synchronized (listGrabAt) {
                Long t = listGrabAt.get(key);
                if (t != null && now - t < LIST_REFRESH_MS) return;
                listGrabAt.put(key, now);
            }
            pool.execute(new Runnable() {
                public void run() {
                    HttpURLConnection c = null;
                    InputStream in = null;
                    try {
                        c = open(url);
                        if (c.getResponseCode() != 200) return;
                        in = c.getInputStream();
                        byte[] data = readCapped(in, MAX_LIST_BYTES);
                        if (data == null || data.length < 2) return;
                        // Only a body whose first two bytes, trimmed, begin with { or [ is kept,
                        // so a reply that is not JSON never replaces a stored snapshot.
                        String head = new String(data, 0, 2, "UTF-8").trim();
                        if (!(head.startsWith("{") || head.startsWith("["))) return;
                        if (!writeAtomically(new File(listDir, key), data)) return;
                        if (listLogged.add(key)) {
                            host.log("离线缓存：名单快照已存（" + key + "）");
                        }
                    } catch (Throwable ignore) {
                    } finally {
                        closeQuietly(in);
                        disconnect(c);
                    }
                }
            });
        } catch (Throwable ignore) {}
    }

    /**
     * Maps a list path to a snapshot file name. /lx/work with f=Albums/Best.mp3 becomes
     * work_Best.json through baseOf; a missing or blank f gives work_all.json.
     */
    private static String listKey(String path, String f) {
        if (path.endsWith("/works")) return "works.json";
        if (path.endsWith("/work")) return "work_" + orDefault(baseOf(f), "all") + ".json";
        return "pub_allworks.json";
    }

    /**
     * Queues downloadAll when the audio is missing. It also queues it when the audio is present
     * but plain lyrics, karaoke lyrics or cover is missing and the last such attempt was over 10
     * minutes ago. Missing audio is limited only by the inflight check, so a later request retries
     * as soon as no download is running.
     */
    private void scheduleDownload(final String origin, final String f, final String base) {
        try {
            if (!online || origin == null || f == null || base == null) return;
            boolean audioMissing = (findAudio(base) == null);
            if (!audioMissing && !needsAux(base)) return;
            // 音频已在，只缺歌词/封面时限制重试频率
            if (!audioMissing) {
                synchronized (auxTryAt) {
                    long now = System.currentTimeMillis();
                    Long t = auxTryAt.get(base);
                    if (t != null && now - t < AUX_RETRY_MS) return;
                    auxTryAt.put(base, now);
                }
            }
            // One download per base at a time; the worker clears the mark in finally, even when
            // downloadAll throws.
            if (!inflight.add(base)) return;
            pool.execute(new Runnable() {
                public void run() {
                    try {
                        downloadAll(origin, f, base);
                    } catch (Throwable ignore) {
                    } finally {
                        inflight.remove(base);
                    }
                }
            });
        } catch (Throwable ignore) {}
    }

    /**
     * Fetches audio first, then any missing plain lyrics, karaoke lyrics and cover, records the
     * result in the index and saves it. If the audio can't be fetched nothing else is tried, so a
     * song never gets lyrics or a cover without audio.
     */
    private void downloadAll(String origin, String f, String base) {
        try {
            // URLs carry the raw f value percent-encoded, while files on disk use the sanitized
            // base.
            final String q = enc(f);
            // The had-flags are taken before any download, so the logs below report only what this
            // run added.
            final boolean hadAudio = findAudio(base) != null;
            final boolean hadLrc = new File(dir, base + ".lrc").isFile();
            final boolean hadKar = new File(dir, base + ".lrc.kar").isFile();
            final boolean hadCover = findCover(base) != null;

            File af = null;
            if (!hadAudio) {
                af = downloadAudioFile(origin + "/lx/audio?f=" + q, base);
                if (af == null) return;
            } else {
                af = findAudio(base);
                if (af == null) return;
            }
            final long size = af == null ? 0 : af.length();
            final String ext = af == null ? "" : extOf(af.getName());

            boolean newLrc = false;
            if (!hadLrc) newLrc = downloadTo(origin + "/lx/lrc?f=" + q,
                    new File(dir, base + ".lrc"), MAX_TEXT_BYTES);
            boolean newKar = false;
            if (!hadKar) newKar = downloadTo(origin + "/lx/lrc/kar?f=" + q,
                    new File(dir, base + ".lrc.kar"), MAX_TEXT_BYTES);
            boolean newCover = false;
            if (!hadCover) newCover = downloadCover(origin + "/lx/cover?f=" + q, base);

            // A new entry gets the current time as ts, while an existing entry keeps its ts and
            // lastPlayAt. The flags are re-read from disk rather than taken from the download
            // results.
            synchronized (idxLock) {
                Entry e = index.get(base);
                if (e == null) {
                    e = new Entry();
                    e.name = base;
                    e.ts = System.currentTimeMillis();
                    index.put(base, e);
                }
                e.size = size;
                e.ext = ext;
                e.lrc = new File(dir, base + ".lrc").isFile();
                e.kar = new File(dir, base + ".lrc.kar").isFile();
                File cf = findCover(base);
                e.cover = cf == null ? "" : extOf(cf.getName());
                // A song not yet played gets its add time as play time, so eviction orders it by
                // when it arrived.
                if (e.lastPlayAt <= 0) e.lastPlayAt = e.ts;
            }
            saveIndex(true);

            if (!hadAudio) {
                int n;
                synchronized (idxLock) {
                    n = index.size();
                }
                host.log("离线缓存：" + base + " 音频 " + mbText(size) + "MB（第 " + n + " 首）");
            }
            if (newLrc || newKar || newCover) {
                StringBuilder sb = new StringBuilder();
                if (newLrc) sb.append("歌词 ");
                if (newKar) sb.append("逐字 ");
                if (newCover) sb.append("封面 ");
                host.log("离线缓存：" + base + " " + sb.toString().trim() + "已存");
            }
            // Eviction runs only after new audio, the only step here that grows the summed size.
            if (!hadAudio) evictIfNeeded();
        } catch (Throwable ignore) {}
    }

    /**
     * Streams audio to base.ext.part and renames it into place, so findAudio never sees a
     * half-written file. The extension comes from the Content-Type, then from the f name. If that
     * target already exists and is nonempty, it is returned without reading the body. Any failure
     * gives null, and finally removes the partial file.
     */
    private File downloadAudioFile(String url, String base) {
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream out = null;
        File part = null;
        try {
            c = open(url);
            int code = c.getResponseCode();
            if (code != 200 && code != 206) return null;
            String ct = lower(c.getContentType());
            String ext = chooseAudioExt(ct, url);
            File dst = new File(dir, base + "." + ext);
            if (dst.isFile() && dst.length() > 0) return dst;

            part = new File(dir, base + "." + ext + ".part");
            in = c.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            out.close();
            out = null;

            // part is cleared on each path that has already dealt with it, so finally deletes only
            // a file left behind by an exception.
            if (!part.renameTo(dst)) {
                part.delete();
                part = null;
                return null;
            }
            part = null;
            return dst;
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            disconnect(c);
            if (part != null) {
                try { part.delete(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Buffers a small file in memory up to maxBytes and writes it atomically. It returns true only
     * when a new file was written; an existing nonempty file, a non-200 status, or an empty or
     * oversized body give false.
     */
    private boolean downloadTo(String url, File dst, long maxBytes) {
        if (dst.isFile() && dst.length() > 0) return false;
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            c = open(url);
            if (c.getResponseCode() != 200) return false;
            in = c.getInputStream();
            byte[] data = readCapped(in, maxBytes);
            if (data == null || data.length == 0) return false;
            return writeAtomically(dst, data);
        } catch (Throwable t) {
            return false;
        } finally {
            closeQuietly(in);
            disconnect(c);
        }
    }

    /**
     * Picks the cover extension from the Content-Type and defaults to png; image/jpeg, for
     * example, gives base.cover.jpg. Covers share the 4 MiB cap.
     */
    private boolean downloadCover(String url, String base) {
        if (findCover(base) != null) return false;
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            c = open(url);
            if (c.getResponseCode() != 200) return false;
            String ct = lower(c.getContentType());
            String ext = "png";
            if (ct.contains("jpeg") || ct.contains("jpg")) ext = "jpg";
            else if (ct.contains("webp")) ext = "webp";
            else if (ct.contains("svg")) ext = "svg";
            else if (ct.contains("gif")) ext = "gif";
            File dst = new File(dir, base + ".cover." + ext);
            in = c.getInputStream();
            byte[] data = readCapped(in, MAX_TEXT_BYTES);
            if (data == null || data.length == 0) return false;
            return writeAtomically(dst, data);
        } catch (Throwable t) {
            return false;
        } finally {
            closeQuietly(in);
            disconnect(c);
        }
    }

    /**
     * Removes the least recently played songs until the summed size is within the cap. With 850
     * MiB stored, entries are removed oldest first until at least 50 MiB is freed. The list is a
     * snapshot, so each song's files and index entry go one at a time, and the index is saved once
     * at the end.
     */
    private void evictIfNeeded() {
        try {
            List<Entry> list = new ArrayList<Entry>();
            long total = 0;
            synchronized (idxLock) {
                for (Entry e : index.values()) {
                    list.add(e);
                    total += e.size;
                }
            }
            if (total <= AUDIO_CAP_BYTES) return;
            // 最久没播放的排在前面
            Collections.sort(list, new Comparator<Entry>() {
                public int compare(Entry a, Entry b) {
                    // An entry without a play time falls back to when it was added.
                    long ta = a.lastPlayAt > 0 ? a.lastPlayAt : a.ts;
                    long tb = b.lastPlayAt > 0 ? b.lastPlayAt : b.ts;
                    return ta < tb ? -1 : (ta > tb ? 1 : 0);
                }
            });
            for (Entry e : list) {
                if (total <= AUDIO_CAP_BYTES) break;
                long freed = e.size;
                // Files go before the index entry. If a delete fails, the entry still leaves the
                // index, and loadIndex adds it back from the remaining audio file on the next
                // start.
                deleteSongFiles(e.name);
                synchronized (idxLock) {
                    index.remove(e.name);
                }
                total -= freed;
                host.log("离线缓存：淘汰 " + e.name + "（最久没播放，释放 " + mbText(freed) + "MB）");
            }
            saveIndex(true);
        } catch (Throwable ignore) {}
    }

    /**
     * Records a play only for songs already in the index. The save is unforced, so play times
     * reach disk at most every 15 s unless a forced save or flush follows.
     */
    private void touchPlay(String base) {
        try {
            synchronized (idxLock) {
                Entry e = index.get(base);
                if (e == null) return;
                e.lastPlayAt = System.currentTimeMillis();
            }
            saveIndex(false);
        } catch (Throwable ignore) {}
    }

    /**
     * Tries every audio and cover extension, since the index records only one of each and files
     * under other extensions may exist.
     */
    private void deleteSongFiles(String base) {
        try {
            for (int i = 0; i < AUDIO_EXTS.length; i++) {
                deleteQuietly(new File(dir, base + "." + AUDIO_EXTS[i]));
            }
            deleteQuietly(new File(dir, base + ".lrc"));
            deleteQuietly(new File(dir, base + ".lrc.kar"));
            for (int i = 0; i < IMG_EXTS.length; i++) {
                deleteQuietly(new File(dir, base + ".cover." + IMG_EXTS[i]));
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Rebuilds the index from index.json, then reconciles it with the files actually present. Keys
     * starting with _ hold metadata such as _updated. Each audio file adds an entry if absent,
     * with its modification time as ts and lastPlayAt, and always refreshes size and ext. Entries
     * without audio are dropped, lyric and cover flags are re-read, and leftover .part files are
     * deleted last.
     */
    private void loadIndex() {
        synchronized (idxLock) {
            index.clear();
            File f = new File(dir, "index.json");
            if (f.isFile()) {
                try {
                    // An index.json over 4 MiB reads as an empty string, the JSONObject
                    // constructor then throws, and the index is rebuilt from the directory scan
                    // alone.
                    String text = readTextFile(f);
                    JSONObject all = new JSONObject(text);
                    Iterator<String> it = all.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        if (k.startsWith("_")) continue;
                        try {
                            JSONObject o = all.optJSONObject(k);
                            if (o == null) continue;
                            Entry e = Entry.fromJson(k, o);
                            if (e != null) index.put(k, e);
                        } catch (Throwable ig) {}
                    }
                } catch (Throwable ignore) {}
            }
            try {
                File[] fs = dir.listFiles();
                if (fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        File one = fs[i];
                        if (one == null || !one.isFile()) continue;
                        String n = one.getName();
                        String low = n.toLowerCase(Locale.US);
                        for (int j = 0; j < AUDIO_EXTS.length; j++) {
                            String suf = "." + AUDIO_EXTS[j];
                            if (!low.endsWith(suf)) continue;
                            // Song.MP3 matches .mp3 on the lowercased name and gives base Song,
                            // keeping the original case.
                            String base = n.substring(0, n.length() - suf.length());
                            Entry e = index.get(base);
                            if (e == null) {
                                e = new Entry();
                                e.name = base;
                                e.ts = one.lastModified();
                                e.lastPlayAt = e.ts;
                                index.put(base, e);
                            }
                            e.size = one.length();
                            e.ext = AUDIO_EXTS[j];
                            break;
                        }
                    }
                }
                Iterator<Map.Entry<String, Entry>> it = index.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Entry> en = it.next();
                    // Drops entries whose audio is gone; findAudio also rejects zero-length files.
                    if (findAudio(en.getKey()) == null) it.remove();
                }
                for (Entry e : index.values()) {
                    e.lrc = new File(dir, e.name + ".lrc").isFile();
                    e.kar = new File(dir, e.name + ".lrc.kar").isFile();
                    File cf = findCover(e.name);
                    e.cover = cf == null ? "" : extOf(cf.getName());
                }
                // Only the files directly in dir are listed, so .part files inside _lists are left
                // alone.
                if (fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        File one = fs[i];
                        if (one != null && one.isFile() && one.getName().endsWith(".part")) {
                            one.delete();
                        }
                    }
                }
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Writes the whole index as one JSON object plus an _updated timestamp. Unforced calls within
     * 15 s of the last save return early, while forced calls always write. The JSON is built under
     * idxLock, which is released before the disk write.
     */
    private void saveIndex(boolean force) {
        synchronized (saveLock) {
            try {
                long now = System.currentTimeMillis();
                if (!force && now - lastIndexSave < INDEX_SAVE_GAP_MS) return;
                // Stamped before the write, so a failed write still delays the next unforced save.
                lastIndexSave = now;
                JSONObject all = new JSONObject();
                synchronized (idxLock) {
                    all.put("_updated", now);
                    for (Map.Entry<String, Entry> en : index.entrySet()) {
                        try {
                            JSONObject jo = en.getValue().toJson();
                            if (jo != null) all.put(en.getKey(), jo);
                        } catch (Throwable ig) {}
                    }
                }
                byte[] data = all.toString().getBytes("UTF-8");
                writeAtomically(new File(dir, "index.json"), data);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Runs a loop on its own daemon thread that probes the service every 10 s and updates online.
     * The first round sets online whatever the result and logs only when offline; later rounds log
     * only on a change, so a steady state adds no repeated lines.
     */
    private void startProbe() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean first = true;
                while (!stopped) {
                    String base = null;
                    try {
                        // host.base() is re-read each round, so a new service address is picked up
                        // on the next probe.
                        base = host == null ? null : host.base();
                    } catch (Throwable ignore) {}
                    boolean ok = probe(base);
                    if (first) {
                        first = false;
                        online = ok;
                        if (!ok && host != null) {
                            host.log("离线缓存：连不上 " + baseText(base) + "，本机缓存照常能播");
                        }
                    } else if (ok != online) {
                        online = ok;
                        if (host != null) {
                            if (ok) {
                                host.log("离线缓存：网络恢复 " + baseText(base));
                            } else {
                                host.log("离线缓存：连不上 " + baseText(base) + "，本机缓存照常能播");
                            }
                        }
                    }
                    try {
                        Thread.sleep(PROBE_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        // An interrupt ends the thread for good, and online keeps its last value.
                        return;
                    }
                }
            }
        }, "lx-offline-probe");
        t.setDaemon(true);
        t.start();
    }

    private boolean probe(String base) {
        if (base == null || base.isEmpty()) return false;
        HttpURLConnection c = null;
        try {
            URL u = new URL(base.replaceAll("/+$", "") + "/lx/pagerev?t="
                    + System.currentTimeMillis());
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(PROBE_TIMEOUT_MS);
            c.setReadTimeout(PROBE_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "LxAndroid/offline");
            int code = c.getResponseCode();
            // For 4xx and 5xx, getInputStream throws, and that exception is ignored here.
            try { c.getInputStream().close(); } catch (Throwable ignore) {}
            return code >= 200 && code < 400;
        } catch (Throwable t) {
            return false;
        } finally {
            disconnect(c);
        }
    }

    /**
     * Builds a connection with longer timeouts than the probe and attaches the WebView's cookies
     * for the URL's origin, so downloads carry the same session as the page.
     */
    private HttpURLConnection open(String urlStr) throws IOException {
        URL u = new URL(urlStr);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "LxAndroid/offline");
        c.setRequestProperty("Accept", "*/*");
        try {
            String ck = CookieManager.getInstance().getCookie(originOfUrl(urlStr));
            if (ck != null && !ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        } catch (Throwable ignore) {}
        return c;
    }

    /**
     * Turns the f parameter into a file base name for the cache directory. dir\Song: A.MP3 becomes
     * dir/Song: A.MP3, then Song: A.MP3 after the last slash, then Song_ A.MP3 once reserved and
     * control characters are replaced, then Song_ A with the known audio suffix removed
     * case-insensitively. Leading dots are stripped and the result is cut to 120 chars. Null,
     * blank or all-dot input gives null.
     */
    private static String baseOf(String f) {
        if (f == null) return null;
        try {
            String s = f.trim();
            if (s.isEmpty()) return null;
            s = s.replace('\\', '/');
            int slash = s.lastIndexOf('/');
            if (slash >= 0) s = s.substring(slash + 1);
            s = s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
            String low = s.toLowerCase(Locale.US);
            for (int i = 0; i < AUDIO_EXTS.length; i++) {
                String suf = "." + AUDIO_EXTS[i];
                if (low.endsWith(suf)) {
                    // Only one suffix is removed, so a.mp3.mp3 keeps a.mp3.
                    s = s.substring(0, s.length() - suf.length());
                    break;
                }
            }
            while (s.startsWith(".")) s = s.substring(1);
            s = s.trim();
            if (s.isEmpty()) return null;
            if (s.length() > 120) s = s.substring(0, 120);
            return s;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the first nonempty file in AUDIO_EXTS order, so when both base.mp3 and base.flac
     * exist the mp3 is used.
     */
    private File findAudio(String base) {
        for (int i = 0; i < AUDIO_EXTS.length; i++) {
            File f = new File(dir, base + "." + AUDIO_EXTS[i]);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    private File findCover(String base) {
        for (int i = 0; i < IMG_EXTS.length; i++) {
            File f = new File(dir, base + ".cover." + IMG_EXTS[i]);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    /**
     * True when plain lyrics, karaoke lyrics or cover is absent. A lyric file counts as present
     * even if empty, while a cover must be nonempty.
     */
    private boolean needsAux(String base) {
        return !new File(dir, base + ".lrc").isFile()
                || !new File(dir, base + ".lrc.kar").isFile()
                || findCover(base) == null;
    }

    /**
     * Text after the last dot, or empty when there is none; base.cover.jpg gives jpg.
     */
    private static String extOf(String name) {
        try {
            int dot = name.lastIndexOf('.');
            return dot >= 0 ? name.substring(dot + 1) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Unknown extensions fall back to audio/mpeg.
     */
    private static String audioMime(String name) {
        String e = lower(extOf(name));
        if ("mp3".equals(e)) return "audio/mpeg";
        if ("wav".equals(e)) return "audio/wav";
        if ("m4a".equals(e) || "mp4".equals(e)) return "audio/mp4";
        if ("aac".equals(e)) return "audio/aac";
        if ("ogg".equals(e)) return "audio/ogg";
        if ("flac".equals(e)) return "audio/flac";
        return "audio/mpeg";
    }

    private static String coverMime(String name) {
        String e = lower(extOf(name));
        if ("png".equals(e)) return "image/png";
        if ("jpg".equals(e) || "jpeg".equals(e)) return "image/jpeg";
        if ("webp".equals(e)) return "image/webp";
        if ("svg".equals(e)) return "image/svg+xml";
        if ("gif".equals(e)) return "image/gif";
        return null;
    }

    /**
     * The Content-Type takes priority; audio/mp4 gives m4a. Otherwise the URL's f value is checked
     * for a known suffix, and mp3 is the fallback. With application/octet-stream and
     * ...?f=a%20b.flac the result is flac, since encoding leaves the ASCII suffix intact.
     */
    private static String chooseAudioExt(String contentType, String url) {
        try {
            if (contentType.indexOf("mpeg") >= 0 || contentType.indexOf("mp3") >= 0) return "mp3";
            if (contentType.indexOf("wav") >= 0 || contentType.indexOf("wave") >= 0) return "wav";
            if (contentType.indexOf("m4a") >= 0 || contentType.indexOf("mp4") >= 0) return "m4a";
            if (contentType.indexOf("aac") >= 0) return "aac";
            if (contentType.indexOf("ogg") >= 0) return "ogg";
            if (contentType.indexOf("flac") >= 0) return "flac";
            String low = lower(url);
            int q = low.indexOf("?f=");
            if (q >= 0) {
                String name = low.substring(q + 3);
                int amp = name.indexOf('&');
                if (amp >= 0) name = name.substring(0, amp);
                for (int i = 0; i < AUDIO_EXTS.length; i++) {
                    if (name.endsWith("." + AUDIO_EXTS[i])) return AUDIO_EXTS[i];
                }
            }
        } catch (Throwable ignore) {}
        return "mp3";
    }

    /**
     * Every response is marked no-store, so the WebView itself doesn't keep a second copy.
     */
    private static Map<String, String> baseHeaders() {
        Map<String, String> hd = new HashMap<String, String>();
        hd.put("Cache-Control", "no-store");
        return hd;
    }

    /**
     * Looks the name up case-insensitively, since header map keys may arrive in any case.
     */
    private static String header(WebResourceRequest req, String name) {
        if (req == null) return null;
        try {
            Map<String, String> h = req.getRequestHeaders();
            if (h == null) return null;
            for (Map.Entry<String, String> e : h.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /** 最多读出 max 字节的包装流。 */
    private static InputStream bounded(InputStream in, long max) {
        // With max 800, the first read asks for at most 800 bytes, and later reads return -1,
        // ending the stream at the range's end.
        return new FilterInputStream(in) {
            private long left = max;
            public int read() throws IOException {
                if (left <= 0) return -1;
                int b = super.read();
                if (b >= 0) left -= 1;
                return b;
            }
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) return -1;
                int n = super.read(b, off, (int) Math.min(len, left));
                if (n > 0) left -= n;
                return n;
            }
        };
    }

    /**
     * Reads to end of stream into memory. It returns null once more than max bytes arrive, e.g. a
     * 5 MiB lyric against the 4 MiB cap, so callers treat an oversized body like a failed
     * download.
     */
    private static byte[] readCapped(InputStream in, long max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > max) return null;
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    private static String readTextFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] data = readCapped(in, MAX_TEXT_BYTES);
            // Decodes as UTF-8; an oversized file gives an empty string.
            return data == null ? "" : new String(data, "UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes dst.part and renames it over dst, so a reader sees either the old file or the
     * complete new one, apart from the moment after the old file is deleted. Any write error gives
     * false and removes the .part file; a failed rename gives false.
     */
    private static boolean writeAtomically(File dst, byte[] data) {
        File part = new File(dst.getAbsolutePath() + ".part");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(part);
            out.write(data);
            out.flush();
            out.close();
            out = null;
            // The target is deleted first because File.renameTo may not replace an existing file
            // on every platform.
            if (dst.exists()) dst.delete();
            return part.renameTo(dst);
        } catch (Throwable t) {
            if (out != null) try { out.close(); } catch (Throwable ig) {}
            try { part.delete(); } catch (Throwable ig) {}
            return false;
        }
    }

    private static void deleteQuietly(File f) {
        try {
            if (f != null && f.isFile()) f.delete();
        } catch (Throwable ignore) {}
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) try { c.close(); } catch (Throwable ignore) {}
    }

    private static void disconnect(HttpURLConnection c) {
        if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
    }

    private static String enc(String s) {
        try {
            // Replaces the + that URLEncoder uses for spaces with %20; a b.mp3 becomes a%20b.mp3.
            // If encoding fails, the raw string is used.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Throwable t) {
            return s;
        }
    }

    private static String originOf(Uri u) {
        try {
            String scheme = u.getScheme();
            String auth = u.getAuthority();
            if (scheme == null || auth == null) return null;
            return scheme + "://" + auth;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Cookie lookup key; an unparsable URL is passed through unchanged.
     */
    private static String originOfUrl(String s) {
        try {
            URL u = new URL(s);
            return u.getProtocol() + "://" + u.getAuthority();
        } catch (Throwable t) {
            return s;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static String orDefault(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }

    /**
     * Bytes as MiB with one decimal; 1,572,864 gives 1.5.
     */
    private static String mbText(long bytes) {
        return String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0));
    }

    private String baseText(String base) {
        return base == null ? "" : base;
    }

    /**
     * Index record for one song, keyed by its base name. size is the audio file's length and the
     * only figure eviction sums. ext and cover hold extensions or empty strings, ts is when the
     * song was added, and lastPlayAt is its last play.
     */
    private static final class Entry {
        String name;
        long size;
        String ext = "";
        boolean lrc;
        boolean kar;
        String cover = "";
        long ts;
        long lastPlayAt;

        /**
         * Also writes title and a fixed dur of 0; fromJson takes the name from the key, not from
         * title.
         */
        JSONObject toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("title", name);
                o.put("dur", 0);
                o.put("size", size);
                o.put("ext", ext);
                o.put("lrc", lrc);
                o.put("kar", kar);
                o.put("cover", cover);
                o.put("ts", ts);
                o.put("lastPlayAt", lastPlayAt);
                return o;
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Missing fields default to zero, false or empty. A missing ts becomes the current time,
         * and a missing lastPlayAt copies ts.
         */
        static Entry fromJson(String name, JSONObject o) {
            try {
                Entry e = new Entry();
                e.name = name;
                e.size = o.optLong("size", 0);
                e.ext = o.optString("ext", "");
                e.lrc = o.optBoolean("lrc", false);
                e.kar = o.optBoolean("kar", false);
                e.cover = o.optString("cover", "");
                e.ts = o.optLong("ts", System.currentTimeMillis());
                e.lastPlayAt = o.optLong("lastPlayAt", e.ts);
                return e;
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
