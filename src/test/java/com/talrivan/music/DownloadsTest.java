/*
 * Checks DownloadLx as the page and panel use it: a link download saved to the default folder and
 * listed, one that fails, saving into a granted document tree and re-saving from the panel, and
 * the rules for reading the stored index, choosing a file name and computing progress.
 */
package com.talrivan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.TreeProvider;

public class DownloadsTest extends LxCase {
	/** What the WebView hands the DownloadListener for a link: the server's Content-Disposition and type. */
	DownloadLx.Rec pageDownload(MainActivity a, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setRequestMethod("HEAD");
		// Calls the WebView's listener directly with the headers a HEAD to the same URL returns,
		// as the WebView would.
		shadowOf(a.web).getDownloadListener().onDownloadStart(url, "test", c.getHeaderField("Content-Disposition"), c.getContentType(), c.getContentLengthLong());
		// The newest record is expected first, so each call in a test sees its own record.
		final DownloadLx.Rec r = a.dl.list().get(0);
		// Polls until the record reaches the saved or the failed state.
		until(() -> r.state.equals("已保存") || r.state.equals("失败"));
		return r;
	}

	@Test public void pageDownloadIsSavedAndListed() throws Exception {
		byte[] data = song("歌 b.mp3", 5000);
		MainActivity a = launch();
		DownloadLx.Rec r = pageDownload(a, base + "lx/audio?f=%E6%AD%8C%20b.mp3&dl=1");
		assertEquals("已保存", r.state); assertEquals("歌 b.mp3", r.name);
		assertArrayEquals(data, Files.readAllBytes(r.file.toPath()));
		bridge(a).downloads(); ShadowLooper.idleMainLooper();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.dl.whereName(), shadowOf(panel).getTitle());
		// A panel row is the name, a newline and the status text with the default save path.
		assertEquals("歌 b.mp3\n已保存 → Download/灵犀音乐/歌 b.mp3", panel.getListView().getAdapter().getItem(0));

		r = pageDownload(a, base + "lx/audio?f=nope.mp3&dl=1");
		// The error text is expected to name the missing file.
		assertEquals("失败", r.state); assertTrue(r.err, r.err.contains("nope.mp3"));
	}

	@Test public void pickedFolderReceivesSavedRecords() throws Exception {
		TreeProvider.register();
		song("t.mp3", 4000);
		MainActivity a = launch();
		bridge(a).downloads(); ShadowLooper.idleMainLooper();
		// The neutral button opens the location chooser; item 3 is the entry that starts the
		// folder picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "primary:Music")));
		// After the grant the location index is expected to be 3.
		assertEquals(3, a.dl.where());

		DownloadLx.Rec r = pageDownload(a, base + "lx/audio?f=t.mp3&dl=1");
		// The test expects saved files for the granted tree to land under files/tree.
		File saved = new File(a.getFilesDir(), "tree/t.mp3");
		assertEquals("已保存", r.state); assertEquals(4000, saved.length());
		saved.delete();
		bridge(a).downloads(); ShadowLooper.idleMainLooper();
		// Deleting the copy and then choosing item 0 of the record menu checks that it is written
		// back; the toast must start with a content URI of the provider.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存 → content://" + TreeProvider.AUTHORITY));
		assertEquals(4000, saved.length());
	}

	@Test public void downloadRules() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl"); dir.mkdirs();
		// Three stored records: x was still downloading, y was saved to S, and gone was finished
		// but its file 3_gone.mp3 does not exist.
		Files.write(new File(dir, "index.json").toPath(), ("[{\"id\":\"1\",\"name\":\"x.mp3\",\"state\":\"下载中\",\"t\":1},{\"id\":\"2\",\"name\":\"y.mp3\",\"state\":\"已保存\",\"saved\":\"S\",\"t\":2},"
			+ "{\"id\":\"3\",\"name\":\"gone.mp3\",\"state\":\"完成\",\"t\":3}]").getBytes("UTF-8"));
		new File(dir, "1.part").createNewFile(); new File(dir, "2_y.mp3").createNewFile();
		DownloadLx dl = new DownloadLx(RuntimeEnvironment.getApplication());
		List<DownloadLx.Rec> l = dl.list();
		// gone is dropped; y (t 2) comes before x (t 1), and x, with its 1.part left over, reads
		// as failed because the app restarted.
		assertEquals(2, l.size());
		assertEquals("已保存 → S", l.get(0).text());
		assertEquals("失败：App 重启，下载中断", l.get(1).text());

		// Names come from the encoded filename* parameter, from a quoted filename with trailing
		// parameters, and from the URL's decoded last path segment without its query; only the
		// names are checked.
		assertEquals("歌 a.mp3", dl.start("http://127.0.0.1:1/x", null, "attachment; filename*=UTF-8''%E6%AD%8C%20a.mp3", "audio/mpeg").name);
		assertEquals("b.mp3", dl.start("http://127.0.0.1:1/x", null, "attachment; filename=\"b.mp3\"; size=3", null).name);
		assertEquals("c d.mp3", dl.start("http://127.0.0.1:1/p/c%20d.mp3?x=1", null, null, null).name);

		DownloadLx.Rec r = new DownloadLx.Rec(); r.state = "下载中"; r.total = 10 << 20; r.done = 5 << 20;
		// 10 MiB total with 5 MiB done gives 50 and shows the size as 10.0 MB; a full count still
		// reports 99, and a zero total gives 0.
		assertEquals(50, r.pct()); assertEquals("下载中 50%　10.0 MB", r.text());
		r.done = r.total; assertEquals(99, r.pct());
		r.total = 0; assertEquals(0, r.pct());
	}
}
