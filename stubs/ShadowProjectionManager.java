/*
 * Stand-in for the device's screen capture, which Robolectric (the host here) lacks: a Robolectric
 * shadow that hands out a projection for a granted request (RESULT_OK with its Intent) and none
 * otherwise. Registered in robolectric.properties; ShadowProjection is the projection's half.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjectionManager.class)
public class ShadowProjectionManager {
	@Implementation protected MediaProjection getMediaProjection(int code, Intent data) { return code == Activity.RESULT_OK && data != null ? new MediaProjection(RuntimeEnvironment.getApplication(), null) : null; }
}
