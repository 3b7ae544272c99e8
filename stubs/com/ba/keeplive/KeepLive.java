/* Stand-in for the keep-alive library com.ba.keeplive (served by no registry): a foreground service showing the given notification. */
package com.ba.keeplive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.KeepLiveService;

public final class KeepLive {
    /** ENERGY: the service runs while the system lets it; ROGUE: the system restarts it when it is killed. */
    public enum RunMode { ENERGY, ROGUE }

    static RunMode runMode;
    static ForegroundNotification foregroundNotification;
    static KeepLiveService keepLiveService;

    /** Starts the foreground service that shows the notification and tells keepLiveService when it works and stops. */
    public static void startWork(Context context, RunMode runMode, ForegroundNotification foregroundNotification, KeepLiveService keepLiveService) {
        KeepLive.runMode = runMode;
        KeepLive.foregroundNotification = foregroundNotification;
        KeepLive.keepLiveService = keepLiveService;
        Intent intent = new Intent(context, ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
