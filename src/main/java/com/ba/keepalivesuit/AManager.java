/*
 * Static entry points that native Android code calls to manage keep-alive behaviour. Each public
 * method first passes the context, cast to Activity, to PCU.abc. It then opens a system settings
 * screen, queries PowerManager, starts KeepLive work, or shows or cancels an ongoing notification
 * through NotifyManager. Every public method catches any Exception and reports through Callback,
 * so a failure shows up only as Result.ok false with a msg prefixed by the method name. No state
 * is kept between calls.
 */
package com.ba.keepalivesuit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.ba.keeplive.KeepLive;
import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.ForegroundNotificationClickListener;
import com.ba.keeplive.config.KeepLiveService;

import org.json.JSONObject;

public class AManager {

    /**
     * Called synchronously on the caller's thread from inside the public method, before that
     * method returns.
     */
    public interface Callback {
        void onResult(Result result);
    }

    /**
     * Opens the system dialog that asks to exempt this package from battery optimization; the
     * "package:<name>" data URI names the app. Success means only that startActivity did not
     * throw, not that the user agreed; isIgnoringBattery reports the actual state.
     */
    public static void requestIgnoreBattery(Context context, Callback callback) {
        try {
            // The cast throws ClassCastException when a non-Activity context is passed; the catch
            // below turns that into ok false.
            PCU.abc((Activity) context);
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "requestIgnoreBattery error : " + e.getMessage());
        }

    }

    /**
     * Opens the Settings list of apps exempt from battery optimization by explicit component.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from any context.
     */
    public static void goIgnoreBattery(Context context, Callback callback){
        try {
            PCU.abc((Activity) context);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
            intent.setComponent(cn);
            // On a device whose Settings app lacks this component, startActivity throws, and the
            // caller gets ok false with the exception message.
            context.startActivity(intent);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "goIgnoreBattery error : " + e.getMessage());
        }
    }

    /**
     * Reports the current exemption both in msg, for example "success：true", and as data
     * {"isIgnoring": true}.
     */
    public static void isIgnoringBattery(Context context, Callback callback){
        try {
            PCU.abc((Activity) context);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Stays false when the power service is unavailable, so a missing service reads as
            // "not exempt" rather than as an error.
            boolean isIgnoring = false;
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            JSONObject data = new JSONObject();
            data.put("isIgnoring", isIgnoring);
            onResult(callback, true, "success：" + isIgnoring, data);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "isIgnoringBattery error : " + e.getMessage());
        }
    }

    /**
     * Delegates entirely to AutoStartManager.openAutoStart; success means only that the call did
     * not throw.
     */
    public static void onAutoStart(Context context, Callback callback){
        try {
            PCU.abc((Activity) context);
            AutoStartManager.openAutoStart(context);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onAutoStart error : " + e.getMessage());
        }
    }

    /**
     * Uses the default title and text, with isRogue false, which selects ENERGY mode.
     */
    public static void onKeep(Context context, Callback callback){
        onKeep(context, callback, "Ba-KeepAlive", "Ba-KeepAlive is running", false);
    }

    /**
     * isRogue chooses KeepLive.RunMode.ROGUE; otherwise ENERGY is used.
     */
    public static void onKeep(Context context, Callback callback, String title, String content, boolean isRogue){
        try {
            PCU.abc((Activity) context);
            KeepLive.RunMode runMode = KeepLive.RunMode.ENERGY;
            if (isRogue) {
                runMode = KeepLive.RunMode.ROGUE;
            }
            ForegroundNotification foregroundNotification = new ForegroundNotification(title, content, R.mipmap.ba_keepalive_icon, new ForegroundNotificationClickListener() {
                @Override
                public void foregroundNotificationClick(Context context, Intent intent) {
                }
            });
            // KeepLive receives the application context rather than the Activity passed in.
            KeepLive.startWork(context.getApplicationContext(), runMode, foregroundNotification,
                    new KeepLiveService() {
                        @Override
                        public void onWorking() {
                        }

                        @Override
                        public void onStop() {
                        }
                    }
            );
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onKeep error : " + e.getMessage());
        }
    }

    /**
     * Uses the defaults: channel id and name "Ba-KeepAlive", notification ID 99, with ticker and
     * title "Ba-KeepAlive".
     */
    public static void onShowNotify(Context context, Callback callback){
        onShowNotify(context, callback, "Ba-KeepAlive", "Ba-KeepAlive", 99, "Ba-KeepAlive", "Ba-KeepAlive", "Ba-KeepAlive is running");
    }

    public static void onShowNotify(Context context, Callback callback, String channelID, String channelName, int ID, String ticker, String contentTitle, String contentText) {
        try {
            PCU.abc((Activity) context);
            NotifyManager.showNotifyOngoing(context, channelID, channelName, ID, ticker, contentTitle, contentText);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onShowNotify error : " + e.getMessage());
        }
    }

    public static void onCancelNotify(Context context, Callback callback){
        // Uses the same channel and ID 99 as the default onShowNotify, so this removes the
        // notification that the default call posted.
        onCancelNotify(context, callback, "Ba-KeepAlive", "Ba-KeepAlive", 99);
    }

    public static void onCancelNotify(Context context, Callback callback, String channelID, String channelName, int ID) {
        try {
            PCU.abc((Activity) context);
            NotifyManager.cancelNotifyOngoing(context, channelID, channelName, ID);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onCancelNotify error : " + e.getMessage());
        }
    }

    private static void onResult(Callback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    /**
     * Does nothing when callback is null. Data is attached only when given, which happens only in
     * isIgnoringBattery.
     */
    private static void onResult(Callback callback, boolean ok, String msg, JSONObject data) {
        if (callback != null) {
            Result ret = new Result();
            ret.setOk(ok);
            ret.setMsg(msg);
            if (data != null) {
                ret.setData(data);
            }
            callback.onResult(ret);
        }
    }
}
