/* Stand-in for the keep-alive library com.ba.keeplive (served by no registry): a foreground service showing the given notification. */
package com.ba.keeplive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ba.keeplive.config.ForegroundNotification;

/** Runs in the foreground with KeepLive's notification; a tap on it comes back here as ACTION_CLICK. */
public class ForegroundService extends Service {
    static final String ACTION_CLICK = "com.ba.keeplive.CLICK";
    static final int NOTIFICATION_ID = 13691;
    private static final String CHANNEL_ID = "keeplive";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundNotification notification = KeepLive.foregroundNotification;
        if (intent != null && ACTION_CLICK.equals(intent.getAction())) {
            notification.getForegroundNotificationClickListener().foregroundNotificationClick(this, intent);
            return START_NOT_STICKY;
        }
        Intent click = new Intent(this, ForegroundService.class).setAction(ACTION_CLICK);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getDescription())
                .setSmallIcon(notification.getIconRes())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getService(this, 0, click, PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, notification.getTitle(), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        startForeground(NOTIFICATION_ID, builder.build());
        KeepLive.keepLiveService.onWorking();
        return KeepLive.runMode == KeepLive.RunMode.ROGUE ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (KeepLive.keepLiveService != null) {
            KeepLive.keepLiveService.onStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
