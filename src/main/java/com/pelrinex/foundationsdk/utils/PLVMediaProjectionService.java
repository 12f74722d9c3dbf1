/*
 * Turns the user's screen-capture consent into a MediaProjection from inside a foreground service
 * and hands it to a PLVScreenshotUtil. The util calls startForegroundService with the consent
 * result, and the util instance is parked in a static field because it cannot travel in the
 * Intent. onCreate makes the notification channel, and onStartCommand then promotes the service to
 * the foreground before it asks for the projection and calls the util's onResult. The capture code
 * ends the service through stopForegroundService, and onDestroy drops the parked util.
 */
package com.pelrinex.foundationsdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelrinex.foundationsdk.log.PLVCommonLog;
import com.blankj.utilcode.util.Utils;

/**
 * 供 PLVScreenshotUtil 使用的前台服务，在前台服务中获取 MediaProjection 并回调给 PLVScreenshotUtil
 */
public class PLVMediaProjectionService extends Service {
    /**
     * The same id is used in both startForeground calls; startForeground rejects an id of zero.
     */
    private final static int NOTIFICATION_ID = 123;
    /**
     * Shared by createNotificationChannel and the notification builder; on Android O and later the
     * notification is tied to this channel.
     */
    private final static String CHANNEL_ID = "MediaProjectionChannel";

    /**
     * Set by startForegroundService, read in onStartCommand and cleared in onDestroy; a second
     * start before the first is handled replaces the reference.
     */
    private static PLVScreenshotUtil screenshotUtil;

    /**
     * code is the activity result code from the consent screen and data is its result Intent; both
     * are passed on unchanged to getMediaProjection.
     */
    public static void startForegroundService(PLVScreenshotUtil util, int code, Intent data) {
        screenshotUtil = util;
        Context context = Utils.getApp();
        Intent intent = new Intent(context, PLVMediaProjectionService.class);
        intent.putExtra("code", code);
        intent.putExtra("data", data);
        // On Android O and later this starts the service as a foreground service, so
        // onStartCommand must reach startForeground.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stopForegroundService() {
        Context context = Utils.getApp();
        Intent intent = new Intent(context, PLVMediaProjectionService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 is read when the extra is absent.
        int code = intent.getIntExtra("code", -1);
        Intent data = intent.getParcelableExtra("data");

        PLVCommonLog.i(PLVMediaProjectionService.class.getSimpleName(),
                "On Start server command, code:" + code + ", data:" + data);

        // Without the consent Intent no projection can be made, so the service ends before it goes
        // to the foreground.
        if (data == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen Recording")
                .setContentText("MediaProjection is active.")
                .setSmallIcon(android.R.drawable.ic_media_play) // 使用默认图标替代
                .build();
        // Android 10 及以上需指定前台服务类型 ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android Q (Android 10)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // Any throw from getMediaProjection or from onResult is logged and stops the service. The
        // capture then does not finish.
        try {
            // When no util is parked, the service stays in the foreground with nothing to do until
            // it is stopped.
            if (screenshotUtil != null) {
                final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                // onResult runs here on the service's main thread and starts the frame capture,
                // which later stops this service.
                screenshotUtil.onResult(mediaProjectionManager.getMediaProjection(code, data));
            }
        } catch (Throwable throwable) {
            PLVCommonLog.exception(throwable);
            stopSelf();
        }
        // Not sticky, so the system does not restart the service with a null Intent after it is
        // killed.
        return START_NOT_STICKY;
    }

    private void stopScreenCapture() {
        screenshotUtil = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the util and, through it, the Activity that the util holds.
        stopScreenCapture();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O. Recreating a channel with the same id on each
        // onCreate does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Media Projection Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
