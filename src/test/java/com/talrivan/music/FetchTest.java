/*
 * Drives LxApp.fetch end to end against the local server: the progress dialog shows and then
 * closes, the last toast reports the result, and the bytes under files/dl match the song.
 */
package com.talrivan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FetchTest extends LxCase {
	/** Fetches through the page's LxApp.fetch and waits for the closing Toast. */
	static String fetch(MainActivity a, String url, String name) throws Exception {
		ShadowToast.reset();
		bridge(a).fetch(url, name);
		Dialog d = ShadowDialog.getLatestDialog(); assertTrue(d.isShowing());
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(d.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fetched files are named <t0>_<name>; null unless exactly one matches.
	 */
	static File fetched(MainActivity a, String name) { File[] fs = new File(a.getFilesDir(), "dl").listFiles((d, n) -> n.endsWith("_" + name)); return fs.length == 1 ? fs[0] : null; }

	@Test public void bigFileIsFetchedInPartsAndSaved() throws Exception {
		// 1 MiB plus 12345 bytes is over the threshold, so four ranges are fetched; the relative
		// URL is resolved against the saved address.
		byte[] data = song("big.mp3", 1048576 + 12345);
		MainActivity a = launch();
		assertEquals("已保存 → Download/灵犀音乐/big.mp3", fetch(a, "lx/audio?f=big.mp3", "big.mp3"));
		assertArrayEquals(data, Files.readAllBytes(fetched(a, "big.mp3").toPath()));
	}

	@Test public void smallFileIsFetchedWholeAndMissingOneFails() throws Exception {
		byte[] data = song("s.mp3", 3000);
		MainActivity a = launch();
		assertEquals("已保存 → Download/灵犀音乐/s.mp3", fetch(a, base + "lx/audio?f=s.mp3", "s.mp3"));
		assertArrayEquals(data, Files.readAllBytes(fetched(a, "s.mp3").toPath()));
		// HEAD gets 404, so one whole request is made, fails with HTTP 404 and leaves no file.
		assertEquals("失败：HTTP 404", fetch(a, base + "lx/audio?f=nope.mp3", "nope.mp3"));
		assertEquals(null, fetched(a, "nope.mp3"));
	}
}
