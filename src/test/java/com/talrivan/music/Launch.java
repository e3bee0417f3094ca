package com.talrivan.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.TreeProvider;

/**
 * Starts the app under Robolectric, its host here, as the Android launcher would, and types the
 * address from -Dlx.base into its server-address dialog:
 * mvn -q test -Dtest=Launch -Dlx.base=http://127.0.0.1:8765/
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test public void run() throws Exception {
		TreeProvider.register();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(System.getProperty("lx.base", ""));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 120; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
		System.out.println("WebView: " + shadowOf(a.web).getLastLoadedUrl());
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(MainActivity.TAG)) System.out.println(l.msg);
	}
}
