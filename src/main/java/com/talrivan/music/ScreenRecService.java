/*
 * Records the screen to an MP4 file as a foreground service. A start intent carries the projection
 * grant and the output path; the service goes foreground, obtains a MediaProjection and mirrors
 * the display through a virtual display into a MediaRecorder surface. Encoder setup is retried at
 * falling resolutions until one starts. A stop intent, the projection ending and service
 * destruction each go through stopRec, which releases the recorder, then the display, then the
 * projection. Progress and failure are published in static volatile fields that other code can
 * poll.
 */
package com.talrivan.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;

/**
 * 录屏前台 Service：收到 ACTION_START 时用传入的授权结果（resultCode + Intent）
 * 先 startForeground，再 getMediaProjection，把屏幕镜像到 MediaRecorder 的 Surface，
 * 录成 mp4 写到 EXTRA_PATH 指定的文件；收到 ACTION_STOP 或投屏被停止时结束录制。
 */
public class ScreenRecService extends Service {
  public static final String ACTION_START = "com.talrivan.music.SCREEN_START";
  public static final String ACTION_STOP  = "com.talrivan.music.SCREEN_STOP";
  public static final String EXTRA_DATA = "data";          // Intent from MediaProjectionManager result
  public static final String EXTRA_CODE = "code";          // resultCode
  public static final String EXTRA_PATH = "path";          // 输出文件绝对路径
  private static final String CH = "lx_screen";
  private static final int NOTI_ID = 4712;

  // 静态运行状态
  public static volatile boolean RUNNING = false;
  public static volatile File FILE = null;       // 输出的 mp4
  /**
   * Holds either a status such as "录制中 1080x1920" or the last failure text, and is cleared at each
   * start.
   */
  public static volatile String ERR = "";        // 录制状态或失败原因

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    if (i == null) return START_NOT_STICKY;
    // Stop is checked before start, so a stop intent needs no extras.
    if (ACTION_STOP.equals(i.getAction())) { stopRec(); stopSelf(); return START_NOT_STICKY; }
    if (!ACTION_START.equals(i.getAction())) return START_NOT_STICKY;
    ERR = "";
    String path = i.getStringExtra(EXTRA_PATH);
    int code = i.getIntExtra(EXTRA_CODE, 0);
    Intent data = i.getParcelableExtra(EXTRA_DATA);
    startRec(path, code, data);
    return START_NOT_STICKY;
  }

  /**
   * The live session, owned by this service and released only in stopRec or in the failure
   * branches of startRec.
   */
  private MediaRecorder rec; private MediaProjection projection; private VirtualDisplay display;

  private void startRec(String path, int resultCode, Intent data) {
    try {
      // On recent Android versions getMediaProjection is refused unless the service is already
      // foreground with the media projection type, so the notification must come first.
      notif();                                                 // 先 startForeground
      // A missing path makes new File throw, which lands in the outer catch with ERR set to the
      // exception text.
      File out = new File(path);
      if (out.exists()) out.delete();
      FILE = out;
      MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      projection = mpm.getMediaProjection(resultCode, data);
      if (projection == null) { RUNNING = false; FILE = null; ERR = "getMediaProjection 返回空（权限令牌无效）"; stopSelf(); return; }
      // When the system ends the projection, the recorder is finalised and the service stops;
      // stopRec is safe to call again because every field is nulled.
      projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { stopRec(); stopSelf(); } }, null);
      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      DisplayMetrics dm = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(dm);
      int dpi = dm.densityDpi;
      // 多分辨率回退：分辨率过高时编码器可能建不起来，按优先级逐档试，首个成功的就录；全败才报错。
      int nativeW = dm.widthPixels & ~1, nativeH = dm.heightPixels & ~1;
      // Sizes are tried in this order. The fallback sizes are portrait, so on a landscape display
      // they change the aspect ratio of the capture.
      int[][] candidates = new int[][]{ {nativeW, nativeH}, {1080, 1920}, {720, 1280}, {540, 960} };
      Throwable lastErr = null;
      for (int[] wh : candidates) {
        int wpx = (wh[0] & ~1), hpx = (wh[1] & ~1);
        // Sizes under 64 px, such as a zero metric, are skipped without creating a recorder.
        if (wpx < 64 || hpx < 64) continue;
        try {
          rec = new MediaRecorder();
          rec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
          rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
          rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
          rec.setVideoSize(wpx, hpx);
          rec.setVideoFrameRate(30);
          rec.setVideoEncodingBitRate(10_000_000);
          rec.setOutputFile(out.getAbsolutePath());
          // MediaRecorder needs the source before the format and the format before the encoder
          // settings. prepare creates the input surface, so getSurface only works after it.
          rec.prepare();
          Surface surface = rec.getSurface();
          // The virtual display uses the recorder's size so frames map one to one.
          display = projection.createVirtualDisplay("lxrec", wpx, hpx, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
          rec.start();
          ERR = "录制中 " + wpx + "x" + hpx;
          lastErr = null; break;       // 成功，停止回退
        } catch (Throwable e) {
          // A failure at any step releases both the recorder and the display before the next size
          // is tried.
          lastErr = e; ERR = "建编码器失败(" + wpx + "x" + hpx + ")：" + e;
          try { if (rec != null) { rec.reset(); rec.release(); } } catch (Throwable x) {}
          rec = null;
          try { if (display != null) display.release(); } catch (Throwable x) {}
          display = null;
        }
      }
      // rec == null also covers every candidate being skipped by the size check, where lastErr
      // stays null.
      if (lastErr != null || rec == null) {       // 全档都失败
        RUNNING = false; FILE = null;
        try { projection.stop(); } catch (Throwable x) {} projection = null;
        stopSelf(); return;
      }
      RUNNING = true; return;
    } catch (Throwable e) {
      // Failures outside the loop end here; the display and projection are left for stopRec when
      // onDestroy runs.
      RUNNING = false; ERR = String.valueOf(e); FILE = null;
      try { if (rec != null) { rec.reset(); rec.release(); } } catch (Throwable x) {}
      rec = null; stopSelf();
    }
  }

  private void stopRec() {
    RUNNING = false;
    // stop can throw when no frames were written; that is ignored so the release below still runs.
    try { if (rec != null) rec.stop(); } catch (Throwable e) {}
    try { if (rec != null) { rec.reset(); rec.release(); } } catch (Throwable e) {}
    rec = null;
    try { if (display != null) display.release(); } catch (Throwable e) {}
    display = null;
    try { if (projection != null) projection.stop(); } catch (Throwable e) {}
    projection = null;
  }

  private void notif() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel c = new NotificationChannel(CH, "录视频", NotificationManager.IMPORTANCE_LOW);
        c.setShowBadge(false); nm.createNotificationChannel(c);
      }
      Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
      b.setContentTitle("灵犀音乐").setContentText("正在录屏（录你看到的那一页）")
       .setSmallIcon(android.R.drawable.presence_video_online).setOngoing(true);
      Notification n = b.build();
      if (Build.VERSION.SDK_INT >= 29) startForeground(NOTI_ID, n, foregroundServiceTypeMediaProjection());
      else startForeground(NOTI_ID, n);
    } catch (Throwable e) {}
  }
  // 反射取 FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION，取不到时用编译时的同名常量
  private int foregroundServiceTypeMediaProjection() {
    try { return (Integer) Class.forName("android.content.pm.ServiceInfo").getField("FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION").get(null); } catch (Throwable t) { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION; }
  }

  /**
   * Also finalises the file when the system ends the service without a stop intent.
   */
  @Override public void onDestroy() { stopRec(); super.onDestroy(); }
}
