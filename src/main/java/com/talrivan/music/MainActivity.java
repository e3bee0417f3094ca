/*
 * Shows the server's web page in a full-screen WebView and wires native services into it: every
 * resource request goes through OfflineCache.intercept, WebView downloads go to DownloadLx, and
 * the page gets a JavaScript object named LxApp for the downloads panel, file fetching and screen
 * recording. The server address is kept in the private preferences file "lx" under "base", and a
 * dialog asks for it until one is given. A fetch probes the URL with HEAD and writes up to four
 * byte ranges in parallel into one file under files/dl. It waits for all of them, then deletes the
 * file on error or saves it to DownloadLx's chosen location. Folder and screen-capture grants come
 * back through onActivityResult, which keeps the folder or starts ScreenRecService.
 */
package com.talrivan.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** 主界面：WebView 装服务端页面，接上离线缓存、原生下载、分段取文件和录屏。 */
public class MainActivity extends Activity implements OfflineCache.Host, DownloadLx.Watcher {
	/**
	 * Log tag the tests also use to read the activity's log lines.
	 */
	static final String TAG = "LxApp";
	/**
	 * Request codes told apart in onActivityResult: REQ_TREE for the document-tree picker, REQ_REC
	 * for the screen-capture permission.
	 */
	static final int REQ_TREE = 1, REQ_REC = 2;
	SharedPreferences sp; WebView web; OfflineCache cache; DownloadLx dl;
	/**
	 * State of the open downloads panel: panelRecs holds the records in the same order as the
	 * adapter's rows, so a tapped row index picks its record; fillPanel refreshes both together to
	 * keep that order.
	 */
	AlertDialog panel; ArrayAdapter<String> panelItems; List<DownloadLx.Rec> panelRecs;

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		sp = getSharedPreferences("lx", MODE_PRIVATE);
		cache = new OfflineCache(this, this);
		dl = new DownloadLx(this); dl.setWatcher(this);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(new Bridge(this), "LxApp");
		// Every request the page makes is offered to the cache first; a null from intercept lets
		// the WebView load it from the network as usual.
		web.setWebViewClient(new WebViewClient() { @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) { return cache.intercept(req); } });
		// DownloadLx.start gets the URL, user agent, Content-Disposition and MIME type but not the
		// length, and returns the record whose name is toasted.
		web.setDownloadListener(new DownloadListener() { public void onDownloadStart(String url, String ua, String cd, String mime, long len) { toast("开始下载：" + dl.start(url, ua, cd, mime).name); } });
		setContentView(web);
		// With no saved address the page is not loaded until askBase stores one.
		if (base().isEmpty()) askBase(); else web.loadUrl(base());
	}

	/**
	 * Cache state is flushed whenever the activity leaves the foreground, not only when it is
	 * destroyed.
	 */
	@Override protected void onPause() { super.onPause(); cache.flush(); }
	@Override protected void onDestroy() { cache.stop(); super.onDestroy(); }

	/** 返回当前服务基址。 */
	public String base() { return sp.getString("base", ""); }
	public void log(String msg) { Log.i(TAG, msg); }
	void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

	/** 问服务器地址；空的不收，再问一次。 */
	void askBase() {
		final EditText e = new EditText(this); e.setHint("http://主机:端口/");
		// Not cancelable, so only the OK button closes it; an empty entry shows a toast and opens
		// a new dialog rather than keeping this one.
		new AlertDialog.Builder(this).setTitle("服务器地址").setView(e).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
			// Trimming means an address typed with spaces around it is stored and loaded without
			// them.
			String s = e.getText().toString().trim();
			if (s.isEmpty()) { toast("请填写服务器地址"); askBase(); return; }
			// The address is not otherwise checked or normalised; apply writes the preference
			// asynchronously.
			sp.edit().putString("base", s).apply(); web.loadUrl(s);
		} }).show();
	}

	/** 下载面板：列出记录，点一条可保存或删除。 */
	void showDownloads() {
		// A new adapter is made each time the panel opens and filled before the dialog is built.
		panelItems = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1); fillPanel();
		panel = new AlertDialog.Builder(this).setTitle(dl.whereName()).setAdapter(panelItems, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { recMenu(panelRecs.get(i)); } })
			.setNeutralButton("保存位置", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { pickWhere(); } }).show();
	}
	/**
	 * Each row is the record name, a newline and the record's status text.
	 */
	void fillPanel() { panelRecs = dl.list(); panelItems.clear(); for (DownloadLx.Rec r : panelRecs) panelItems.add(r.name + "\n" + r.text()); }

	void recMenu(final DownloadLx.Rec r) {
		new AlertDialog.Builder(this).setTitle(r.name).setItems(new String[]{"保存到 " + dl.whereName(), "删除"}, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
			// Item 0 starts a worker with the record's name, size, URL, file, id and the current
			// location index, the same arguments the save step further down takes; item 1 removes
			// the record.
			if (i == 0) new Thread(new MainActivity$$ExternalSyntheticLambda83(MainActivity.this, r.name, r.total, r.url, r.file, r.id, dl.where())).start(); else dl.remove(r);
		} }).show();
	}

	void pickWhere() {
		// The checked item is the current location index; indexes below 3 are set directly, while
		// index 3 or above launches the system document-tree picker, whose result arrives as
		// REQ_TREE.
		new AlertDialog.Builder(this).setTitle("保存位置").setSingleChoiceItems(DownloadLx.WHERE_NAMES, dl.where(), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
			d.dismiss();
			if (i < 3) dl.setWhere(i); else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE);
		} }).show();
	}

	/**
	 * DownloadLx may report changes from worker threads, so the refresh is posted to the UI thread
	 * and only rebuilds the rows while the panel is showing.
	 */
	public void onDlChanged() { runOnUiThread(new Runnable() { public void run() { if (panel != null && panel.isShowing()) fillPanel(); } }); }

	@Override protected void onActivityResult(int req, int res, Intent data) {
		// A cancelled or empty result is ignored for both requests, so refusing screen capture
		// starts no service.
		if (res != RESULT_OK || data == null) return;
		if (req == REQ_TREE) {
			Uri u = data.getData();
			// The grant is made persistable so the folder stays usable after the app restarts; if
			// that throws, the tree is still handed to DownloadLx.
			try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Throwable e) {}
			dl.setTree(u);
		} else if (req == REQ_REC) {
			// Recordings go to the app's external Movies folder, or to internal files when that
			// folder is unavailable.
			File d = getExternalFilesDir(Environment.DIRECTORY_MOVIES); if (d == null) d = getFilesDir();
			// The capture result code and data are forwarded unchanged for the service to obtain
			// the projection; the file is named lx_ plus the current time in milliseconds.
			Intent i = new Intent(this, ScreenRecService.class).setAction(ScreenRecService.ACTION_START).putExtra(ScreenRecService.EXTRA_CODE, res).putExtra(ScreenRecService.EXTRA_DATA, data)
				.putExtra(ScreenRecService.EXTRA_PATH, new File(d, "lx_" + System.currentTimeMillis() + ".mp4").getAbsolutePath());
			// From API 26 a service that will run in the foreground is started with
			// startForegroundService.
			if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
		}
	}

	/** 取文件：不能取消的进度框，后台线程去取。 */
	void fetch(String url, String name) {
		// A relative URL such as lx/audio?f=x.mp3 is resolved against the saved base; if either
		// cannot be parsed, url is used as given.
		try { url = new URL(new URL(base()), url).toString(); } catch (Throwable e) {}
		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
		TextView text = new TextView(this); text.setText("准备中…");
		LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(40, 40, 40, 40); l.addView(bar); l.addView(text);
		// Not cancelable: the dialog stays until the finishing step dismisses it, on success or
		// failure.
		Dialog d = new Dialog(this); d.setTitle(name); d.setContentView(l); d.setCancelable(false); d.show();
		// t0, the start time in milliseconds, names the target file and later serves as the record
		// id.
		new Thread(new MainActivity$$ExternalSyntheticLambda7(this, url, name, System.currentTimeMillis(), bar, text, d)).start();
	}

	/** 取到的文件放在 files/dl，沿用 DownloadLx 的 id_name 命名。 */
	File fetchFile(long t0, String name) { File d = new File(getFilesDir(), "dl"); d.mkdirs(); return new File(d, t0 + "_" + name); }

	/** HEAD 问长度和是否支持分段；1 MiB 以上且支持时分 4 段并行，否则整段取。 */
	static void $r8$lambda$IN4CSON3ZV8WHMiiaAcXOXlOMeQ(MainActivity a, String url, String name, long t0, ProgressBar bar, TextView text, Dialog dialog) {
		// total stays 0 and ranges false when HEAD throws or answers other than 200, which forces
		// a single whole-file request.
		long total = 0; boolean ranges = false;
		try { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setRequestMethod("HEAD"); c.setConnectTimeout(15000); c.setReadTimeout(30000);
			// An unknown length (negative) is clamped to 0; ranges are used only when
			// Accept-Ranges is exactly bytes.
			if (c.getResponseCode() == 200) { total = Math.max(0, c.getContentLengthLong()); ranges = "bytes".equals(c.getHeaderField("Accept-Ranges")); } c.disconnect(); } catch (Throwable e) {}
		// Four segments only for range-capable responses of at least 1 MiB (1048576 bytes); 3000
		// bytes or an unknown size gives n = 1.
		int n = ranges && total >= 1048576 ? 4 : 1;
		// Shared by all segment threads: done counts bytes written for progress, left counts
		// unfinished segments, err keeps the first failure.
		AtomicLong done = new AtomicLong(); AtomicInteger left = new AtomicInteger(n); AtomicReference<Throwable> err = new AtomicReference<Throwable>();
		String path = a.fetchFile(t0, name).getAbsolutePath();
		for (int i = 0; i < n; i++) new Thread(new MainActivity$$ExternalSyntheticLambda72(a, url, path, total, i, n, done, left, bar, text, err)).start();
		// Polls every 50 ms until each segment has decremented left; an interrupt ends the wait
		// early.
		while (left.get() > 0) try { Thread.sleep(50); } catch (InterruptedException e) { break; }
		// The finishing step runs on the UI thread with the first error, or null, and t0 to find
		// the same file again.
		a.runOnUiThread(new MainActivity$$ExternalSyntheticLambda63(a, dialog, total, err.get(), url, name, t0));
	}

	/** 取第 i 段（共 n 段）写到文件对应位置；第一个失败记进 err。 */
	static void $r8$lambda$AL9dfuy_gllFAfFtTIp2Gn_jTSQ(final MainActivity a, String url, String path, final long total, int i, int n, AtomicLong done, AtomicInteger left, final ProgressBar bar, final TextView text, AtomicReference err) {
		HttpURLConnection c = null; RandomAccessFile f = null;
		try {
			// Integer division splits total into touching ranges: for total 1060921 and n 4,
			// segment 0 is 0-265229, segment 1 is 265230-530459 and segment 3 ends at 1060920.
			// With n 1, from is 0 and no Range header is sent.
			long from = i * total / n, to = (i + 1) * total / n - 1;
			c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(30000);
			if (n > 1) c.setRequestProperty("Range", "bytes=" + from + "-" + to);
			// A ranged request must answer 206 and a whole one 200; any other status, including
			// 200 to a ranged request, fails this segment with a message such as HTTP 404.
			int code = c.getResponseCode(); if (code != (n > 1 ? 206 : 200)) throw new IOException("HTTP " + code);
			// The file is opened only after a good status, so a single request that fails leaves
			// no file; seek places this segment's bytes at its own offset.
			InputStream in = c.getInputStream(); f = new RandomAccessFile(path, "rw"); f.seek(from);
			byte[] buf = new byte[64 * 1024]; int k; long last = 0;
			while ((k = in.read(buf)) > 0) {
				// Progress is published at most once per 400 ms per thread; last starts at 0, so
				// the first chunk always reports.
				f.write(buf, 0, k); long d = done.addAndGet(k), now = System.currentTimeMillis(); if (now - last <= 400) continue;
				// A throwaway record is built only to reuse Rec's percentage and status text for
				// the dialog.
				last = now; final DownloadLx.Rec r = new DownloadLx.Rec(); r.state = "下载中"; r.total = total; r.done = d;
				a.runOnUiThread(new Runnable() { public void run() { bar.setProgress(r.pct()); text.setText(r.text()); } });
			}
			in.close();
		} catch (Throwable e) { err.compareAndSet(null, e);
		} finally { try { if (f != null) f.close(); } catch (Throwable e) {} if (c != null) c.disconnect(); left.decrementAndGet(); }
	}

	/** 各段都结束后：失败就删半截文件，否则拿去保存。 */
	static void $r8$lambda$jsAi2jt2pgfdiML2tbhGJdj1gt0(MainActivity a, Dialog dialog, long total, Throwable err, String url, String name, long t0) {
		// The dialog closes first in both outcomes.
		dialog.dismiss();
		// The same t0 and name give the path the segments wrote.
		File f = a.fetchFile(t0, name);
		// On failure the partial file is deleted and the first error's message is shown.
		if (err != null) { f.delete(); a.toast("失败：" + err.getMessage()); return; }
		// When HEAD gave no length, total is 0 and the file's real length is used as the size; the
		// save runs off the UI thread with t0 as id.
		new Thread(new MainActivity$$ExternalSyntheticLambda83(a, name, Math.max(total, f.length()), url, f, String.valueOf(t0), a.dl.where())).start();
	}

	/** 存到选定位置，结果用 Toast 告诉用户。 */
	static void $r8$lambda$hRnzPPypkEOovlUkWNCbH7Nirjc(final MainActivity a, final String name, long total, String url, File file, String id, int where) {
		// A finished record is built from the arguments so DownloadLx.saveTo can handle it like
		// its own; total fills both total and done.
		DownloadLx.Rec r = new DownloadLx.Rec(); r.id = id; r.name = name; r.url = url; r.total = r.done = total; r.file = file; r.state = "完成";
		// saveTo gives a description of where the file went, or null on failure; it runs on this
		// worker thread and only the toast goes back to the UI thread.
		final String s = a.dl.saveTo(r, where);
		a.runOnUiThread(new Runnable() { public void run() { a.toast(s != null ? "已保存 → " + s : "保存失败：" + name); } });
	}

	/** 页面里的 window.LxApp。 */
	public static class Bridge {
		final MainActivity a;
		Bridge(MainActivity a) { this.a = a; }

		/**
		 * JavaScript interface methods are called off the UI thread, so each one posts its work
		 * there.
		 */
		@JavascriptInterface public void downloads() { a.runOnUiThread(new Runnable() { public void run() { a.showDownloads(); } }); }
		@JavascriptInterface public void fetch(final String url, final String name) { a.runOnUiThread(new Runnable() { public void run() { a.fetch(url, name); } }); }

		/** 开始录屏先要用户授权；停止直接发 ACTION_STOP。 */
		@JavascriptInterface public void screenRec(final boolean on) {
			a.runOnUiThread(new Runnable() { public void run() {
				// The user's answer comes back to onActivityResult as REQ_REC; stopping needs no
				// permission and sends ACTION_STOP straight to the service.
				if (on) a.startActivityForResult(((MediaProjectionManager) a.getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQ_REC);
				else a.startService(new Intent(a, ScreenRecService.class).setAction(ScreenRecService.ACTION_STOP));
			} });
		}

		/** 把录屏状态回调给页面的 cb。 */
		@JavascriptInterface public void screenState(String cb) {
			// The service's static fields are read on the calling thread; the recording counts as
			// saved only if a non-empty file exists.
			File f = ScreenRecService.FILE; boolean saved = f != null && f.isFile() && f.length() > 0;
			// mb is the size in MiB, e.g. 3145728 bytes gives 3.0, and 0 when nothing is saved.
			a.runOnUiThread(new MainActivity$Bridge$$ExternalSyntheticLambda9(this, ScreenRecService.RUNNING, ScreenRecService.ERR, saved, f, cb, saved ? f.length() / 1048576.0 : 0));
		}

		static void $r8$lambda$yFNJGYTlwb_0wuD5gjhF8hOzWng(Bridge b, boolean running, String msg, boolean saved, File file, String cb, double mb) {
			JSONObject o = new JSONObject();
			// A failing put is swallowed, so the callback still runs with the fields set so far;
			// path is empty when there is no file.
			try { o.put("running", running).put("msg", msg).put("saved", saved).put("path", file == null ? "" : file.getAbsolutePath()).put("mb", mb); } catch (Throwable e) {}
			// The page's callback name is called with the status object, e.g.
			// cb({"running":true,...}); evaluateJavascript is called from the UI thread.
			b.a.web.evaluateJavascript(cb + "(" + o + ")", null);
		}
	}
}
