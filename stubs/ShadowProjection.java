/*
 * Stand-in for the device's screen capture, which Robolectric (the host here) lacks: a Robolectric
 * shadow of MediaProjection that keeps the registered callback, mirrors into a virtual display made
 * by Robolectric's DisplayManager, and calls the callback's onStop once when stopped.
 */
package stubs;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowProjection {
	MediaProjection.Callback callback;

	@Implementation protected void __constructor__(Context c, IMediaProjection impl, DisplayManager dm) {}
	@Implementation protected void registerCallback(MediaProjection.Callback cb, Handler h) { callback = cb; }
	@Implementation protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags, Surface s, VirtualDisplay.Callback cb, Handler hd) {
		return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).createVirtualDisplay(name, w, h, dpi, s, flags, cb, hd);
	}
	@Implementation protected void stop() { MediaProjection.Callback c = callback; callback = null; if (c != null) c.onStop(); }
}
