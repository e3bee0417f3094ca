/*
 * Base for the Robolectric tests: before each test a fresh song folder is served by LxServer on a
 * free local port. Helpers write songs, launch the activity with that address already saved, reach
 * its LxApp bridge, poll for asynchronous results and build WebView requests.
 */
package com.talrivan.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LxServer;

/** The stand-in server on a folder of songs the test makes, and the app launched against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class LxCase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File songs; HttpServer server; String base;

	/**
	 * Port 0 lets the server pick a free port, and base is built from the port actually bound.
	 */
	@Before public void serve() throws Exception { songs = tmp.newFolder("songs"); server = LxServer.start(songs, 0); base = "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
	@After public void stopServer() { server.stop(0); }

	/**
	 * The random generator is seeded with the size, so the same size always yields the same bytes.
	 */
	byte[] song(String name, int size) throws Exception { byte[] b = new byte[size]; new Random(size).nextBytes(b); Files.write(new File(songs, name).toPath(), b); return b; }

	/** A returning user: the address is already saved, so the first probe finds the server. */
	MainActivity launch() { RuntimeEnvironment.getApplication().getSharedPreferences("lx", 0).edit().putString("base", base).commit(); return Robolectric.buildActivity(MainActivity.class).setup().get(); }
	/**
	 * Returns the object the activity registered under the name LxApp.
	 */
	static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("LxApp"); }

	static void until(BooleanSupplier c) throws InterruptedException {
		// Up to 300 tries 50 ms apart, about 15 s, idling the main looper each time so work posted
		// with runOnUiThread runs; fails if the condition still does not hold.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		assertTrue(c.getAsBoolean());
	}

	static WebResourceRequest req(final String url, final Map<String, String> headers) {
		// A plain GET subresource request with the given headers, for calling
		// shouldInterceptRequest directly.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return headers; }
		};
	}
}
