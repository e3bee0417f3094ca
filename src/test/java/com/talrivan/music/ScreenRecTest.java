/*
 * Tests the screen-recording path from the page's LxApp calls through ScreenRecService: a granted
 * start followed by a stop, a refused or invalid grant, and a capture ended from outside the app.
 */
package com.talrivan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class ScreenRecTest extends LxCase {
	@Test public void recordsFromThePageAndStops() {
		MainActivity a = launch();
		bridge(a).screenRec(true);
		ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		// A RESULT_OK reply with a non-null data intent is what onActivityResult needs to start
		// the service.
		shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent("granted"));
		Intent start = shadowOf(a).getNextStartedService();
		assertEquals(ScreenRecService.ACTION_START, start.getAction());
		assertEquals(Activity.RESULT_OK, start.getIntExtra(ScreenRecService.EXTRA_CODE, 0));
		assertNotNull(start.getParcelableExtra(ScreenRecService.EXTRA_DATA));
		// The start intent must carry the result code, the grant data and a path ending in
		// lx_<digits>.mp4.
		assertTrue(start.getStringExtra(ScreenRecService.EXTRA_PATH).matches(".*/lx_\\d+\\.mp4"));

		// The service is created and given the start intent; it is then expected to run in the
		// foreground with a status naming the capture size.
		ServiceController<ScreenRecService> sc = Robolectric.buildService(ScreenRecService.class, start).create().startCommand(0, 1);
		assertTrue(ScreenRecService.ERR, ScreenRecService.RUNNING);
		assertTrue(ScreenRecService.ERR, ScreenRecService.ERR.matches("录制中 \\d+x\\d+"));
		assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
		bridge(a).screenState("cb"); ShadowLooper.idleMainLooper();
		// screenState hands the page a callback call whose JSON begins with running true.
		assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().startsWith("cb({\"running\":true,"));

		bridge(a).screenRec(false);
		// The stop request from the bridge is delivered to the same service instance.
		sc.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
		assertFalse(ScreenRecService.RUNNING);
	}

	@Test public void cancelledOrRefusedPermissionRecordsNothing() {
		MainActivity a = launch();
		bridge(a).screenRec(true);
		// A cancelled reply starts no service.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedService());

		// Started directly with a cancelled code and no grant data, the service records nothing
		// and reports that the projection could not be obtained.
		Robolectric.buildService(ScreenRecService.class, new Intent(ScreenRecService.ACTION_START).putExtra(ScreenRecService.EXTRA_CODE, Activity.RESULT_CANCELED)
			.putExtra(ScreenRecService.EXTRA_PATH, a.getFilesDir() + "/x.mp4")).create().startCommand(0, 1);
		assertFalse(ScreenRecService.RUNNING); assertNull(ScreenRecService.FILE);
		assertEquals("getMediaProjection 返回空（权限令牌无效）", ScreenRecService.ERR);
	}

	@Test public void captureEndedBySystemStopsTheService() {
		ServiceController<ScreenRecService> sc = Robolectric.buildService(ScreenRecService.class, new Intent(ScreenRecService.ACTION_START).putExtra(ScreenRecService.EXTRA_CODE, Activity.RESULT_OK)
			.putExtra(ScreenRecService.EXTRA_DATA, new Intent("granted")).putExtra(ScreenRecService.EXTRA_PATH, RuntimeEnvironment.getApplication().getFilesDir() + "/x.mp4")).create().startCommand(0, 1);
		assertTrue(ScreenRecService.ERR, ScreenRecService.RUNNING);
		((MediaProjection) ReflectionHelpers.getField(sc.get(), "projection")).stop();
		// Stopping the projection itself, as the system may, is expected to clear RUNNING and make
		// the service stop itself.
		assertFalse(ScreenRecService.RUNNING);
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
	}
}
