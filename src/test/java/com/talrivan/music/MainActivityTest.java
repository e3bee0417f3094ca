/*
 * Covers the activity's start-up and its offline cache through the WebViewClient: the splash theme
 * and icon, the first-run address dialog, filling the cache from the server and serving from it
 * offline, byte ranges over a cached song, and eviction of the least recently played files past
 * the size cap.
 */
package com.talrivan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends LxCase {
	@Test public void launchesWithSplashThemeAndIcon() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
		// The theme is expected to paint the splash drawable as window background, and the app to
		// use the launcher mipmap icon.
		assertEquals(R.drawable.splash_bg, t.getResourceId(0, 0));
		assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
	}

	@Test public void firstStartAsksForTheServerAddress() {
		// Launched without a saved address, so the address dialog is the latest one.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("服务器地址", shadowOf(d).getTitle());
		// An empty entry gives the toast and a second dialog; the padded address typed next is
		// saved and loaded trimmed.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
		assertEquals("请填写服务器地址", ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(d, again); assertTrue(again.isShowing());
		((EditText) shadowOf(again).getView()).setText("  " + base + " ");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
		assertEquals(base, a.base());
		assertEquals(base, shadowOf(a.web).getLastLoadedUrl());
	}

	@Test public void offlineCacheFillsFromServerAndServesWhenOffline() throws Exception {
		final byte[] data = song("a.mp3", 3000);
		Files.write(new File(songs, "a.lrc").toPath(), "[00:01]词".getBytes("UTF-8"));
		Files.write(new File(songs, "a.lrc.kar").toPath(), "{}".getBytes());
		Files.write(new File(songs, "a.png").toPath(), new byte[]{1, 2, 3});
		final MainActivity a = launch();
		final WebViewClient c = shadowOf(a.web).getWebViewClient();
		final File off = new File(a.getFilesDir(), "offline");
		// The audio request is repeated until the song, its lyrics, karaoke file and cover are all
		// in files/offline, the cover stored as a.cover.png.
		until(() -> { c.shouldInterceptRequest(a.web, req(base + "lx/audio?f=a.mp3", Collections.emptyMap()));
			return new File(off, "a.mp3").isFile() && new File(off, "a.lrc").isFile() && new File(off, "a.lrc.kar").isFile() && new File(off, "a.cover.png").isFile(); });
		// Once cached, a Range request is answered locally with 206 and the first ten bytes.
		WebResourceResponse r = c.shouldInterceptRequest(a.web, req(base + "lx/audio?f=a.mp3", Map.of("Range", "bytes=0-9")));
		assertEquals(206, r.getStatusCode());
		assertArrayEquals(java.util.Arrays.copyOf(data, 10), r.getData().readAllBytes());

		// The list request passes through to the network (null), while a copy is expected in
		// _lists/works.json.
		assertNull(c.shouldInterceptRequest(a.web, req(base + "lx/works", Collections.emptyMap())));
		until(() -> new File(off, "_lists/works.json").isFile());
		server.stop(0);
		// With the server stopped, a new activity answers the list from that copy.
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		r = shadowOf(b.web).getWebViewClient().shouldInterceptRequest(b.web, req(base + "lx/works", Collections.emptyMap()));
		assertEquals("[\"a.mp3\"]", new String(r.getData().readAllBytes(), "UTF-8"));
	}

	@Test public void cachedSongRanges() throws Exception {
		File off = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline"); off.mkdirs();
		Files.write(new File(off, "r.mp3").toPath(), new byte[2000]);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebViewClient c = shadowOf(a.web).getWebViewClient();
		String[][] cases = {{"bytes=-500", "bytes 1500-1999/2000"}, {"bytes=100-", "bytes 100-1999/2000"}, {"bytes=100-5000", "bytes 100-1999/2000"}, {"bytes=2000-", "bytes */2000"}};
		for (String[] k : cases) {
			WebResourceResponse r = c.shouldInterceptRequest(a.web, req(base + "lx/audio?f=r.mp3", Map.of("Range", k[0])));
			assertEquals(k[0], k[1], r.getResponseHeaders().get("Content-Range"));
			assertEquals(k[0], k[1].contains("*") ? 416 : 206, r.getStatusCode());
		}
		// The suffix range body is exactly 500 bytes.
		assertEquals(500, c.shouldInterceptRequest(a.web, req(base + "lx/audio?f=r.mp3", Map.of("Range", "bytes=-500"))).getData().readAllBytes().length);
	}

	@Test public void evictsLeastRecentlyPlayedOverTheCap() throws Exception {
		File off = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline"); off.mkdirs();
		// old.mp3 is 500 MiB with a modification time 1000 ms after the epoch; new.mp3 is 350 MiB
		// from a minute ago.
		sparse(new File(off, "old.mp3"), 500, 1000L);
		sparse(new File(off, "new.mp3"), 350, System.currentTimeMillis() - 60000);
		song("c.mp3", 3000);
		final MainActivity a = launch();
		final WebViewClient c = shadowOf(a.web).getWebViewClient();
		// Caching c.mp3 pushes the folder past the cap; only the oldest file is expected to go,
		// with a log line naming it.
		until(() -> { c.shouldInterceptRequest(a.web, req(base + "lx/audio?f=c.mp3", Collections.emptyMap())); return !new File(off, "old.mp3").exists(); });
		assertTrue(new File(off, "new.mp3").isFile()); assertTrue(new File(off, "c.mp3").isFile());
		assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.startsWith("离线缓存：淘汰 old")));
	}

	/**
	 * setLength makes large files without writing their data; the modification time gives their
	 * age.
	 */
	static void sparse(File f, int mb, long time) throws Exception { try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(mb * 1048576L); } f.setLastModified(time); }
}
