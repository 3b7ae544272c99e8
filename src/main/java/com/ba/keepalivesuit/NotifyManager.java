/*
 * Posts and cancels this app's ongoing notification by integer ID. showNotifyOngoing builds it
 * through getNotificationBuilder; tapping it opens io.dcloud.PandoraEntry. On Android O and later,
 * both the show and cancel paths register the channel with IMPORTANCE_DEFAULT before acting, so
 * channelID and channelName must match between the two calls.
 */
package com.ba.keepalivesuit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotifyManager {
    public static void showNotifyOngoing(Context context, String channelID, String channelName, int ID, String ticker, String contentTitle, String contentText) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = getNotificationBuilder(context, channelID, channelName, ticker, contentTitle, contentText);
        Notification notification = builder.build();
        // Posting again with the same ID replaces the earlier notification rather than adding a
        // second one.
        notifyMgr.notify(ID, notification);
    }

    public static void cancelNotifyOngoing(Context context, String channelID, String channelName, int ID) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notifyMgr.createNotificationChannel(channel);
        }
        // IDs 0 and above cancel a single notification; any negative ID cancels all of the app's
        // notifications.
        if (ID >= 0) {
            notifyMgr.cancel(ID);
        } else {
            notifyMgr.cancelAll();
        }
    }


    /**
     * From Android 12 on, PendingIntent creation requires an explicit mutability flag, so
     * FLAG_IMMUTABLE is used there. Earlier versions use FLAG_UPDATE_CURRENT, so a reused
     * PendingIntent takes the new extras.
     */
    private static int getPendingIntentFlags(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // 12
            return PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private static Notification.Builder getNotificationBuilder(Context context, String channelID, String channelName, String ticker, String contentTitle, String contentText) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(context.getPackageName(),"io.dcloud.PandoraEntry");
        // SINGLE_TOP reuses the entry activity when it is already on top instead of stacking a new
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BaKeepaliveSuit", "BaKeepaliveSuit");
        // Request code 1 is fixed, so every notification from this class shares one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, getPendingIntentFlags());


        Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ba_keepalive_icon)   //tickerView 和 contentView 的左侧图标
                .setTicker(ticker)
                .setContentTitle(contentTitle)                //通知栏标题
                .setContentText(contentText)       //通知栏第一条内容
                .setAutoCancel(false)           //禁止点击取消
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());

        // Android O and later drop notifications without a channel, so the channel is created and
        // then assigned to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelID);
        }

        return builder;
    }
}
