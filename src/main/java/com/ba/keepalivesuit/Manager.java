/*
 * JavaScript-facing module exposing the same keep-alive operations as AManager. Each @UniJSMethod
 * runs on the UI thread and takes its context from mUniSDKInstance. Where a method has an optional
 * options object, it is merged over built-in defaults before NotifyManager or KeepLive is called.
 * Every method catches any Exception and answers with JSON {ok, msg, data?} through a callback
 * that is kept alive. Here the intent or system service is prepared before PCU.abc is called,
 * whereas AManager calls PCU.abc first.
 */
package com.ba.keepalivesuit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ba.keeplive.KeepLive;
import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.ForegroundNotificationClickListener;
import com.ba.keeplive.config.KeepLiveService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Manager extends UniModule {

	/**
	 * Success means only that the exemption dialog was launched; the user's choice is not
	 * reported.
	 */
	@UniJSMethod(uiThread = true)
	public void requestIgnoreBattery(final UniJSCallback callback) {
		try {
			Context context = mUniSDKInstance.getContext();
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			// A non-Activity instance context makes this cast throw ClassCastException, which is
			// reported as ok false.
			PCU.abc((Activity) context);
			context.startActivity(intent);
			onResult(callback, true, "success");
		} catch (Exception e) {
			e.printStackTrace();
			onResult(callback, false, "requestIgnoreBattery error : " + e.getMessage());
		}
	}

    @UniJSMethod(uiThread = true)
    public void goIgnoreBattery(final UniJSCallback callback){
        try {
            Context context = mUniSDKInstance.getContext();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // If this Settings component does not exist on the device, startActivity throws and
            // the error message goes back to JavaScript.
            ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
            intent.setComponent(cn);
            PCU.abc((Activity) context);
            context.startActivity(intent);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "goIgnoreBattery error : " + e.getMessage());
        }
    }

    /**
     * The callback receives data {"isIgnoring": bool}; a null PowerManager yields false instead of
     * an error.
     */
    @UniJSMethod(uiThread = true)
    public void isIgnoringBattery(final UniJSCallback callback){
        try {
            Context context = mUniSDKInstance.getContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PCU.abc((Activity) context);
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
     * Success reflects only that AutoStartManager.openAutoStart returned without throwing.
     */
    @UniJSMethod(uiThread = true)
    public void onAutoStart(final UniJSCallback callback){
        try {
            Context context = mUniSDKInstance.getContext();
            PCU.abc((Activity) context);
            AutoStartManager.openAutoStart(context);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onAutoStart error : " + e.getMessage());
        }
    }

    /**
     * Reads optional "title" and "content". Example: {title: "", content: ""} keeps title
     * "Ba-KeepAlive", because an empty title is ignored, but sets content to "", because content
     * is taken as given.
     */
    @UniJSMethod(uiThread = true)
    public void onKeep(JSONObject options, final UniJSCallback callback){
        try {
            Context context = mUniSDKInstance.getContext();
            String title = "Ba-KeepAlive";
            String content = "Ba-KeepAlive is running";

            if (options != null) {
                if (options.containsKey("title")) {
                    String v = options.getString("title");
                    if (!TextUtils.isEmpty(v)) {
                        title = v;
                    }
                }
                if (options.containsKey("content")) {
                    content = options.getString("content");
                }
            }

            // When the notification is tapped, this brings the app's io.dcloud.PandoraEntry
            // activity forward with a "BaKeepaliveSuit" extra. FLAG_ACTIVITY_CLEAR_TOP removes
            // activities above an existing instance, and any failure is only printed.
            ForegroundNotification foregroundNotification = new ForegroundNotification(title, content, R.mipmap.ba_keepalive_icon, new ForegroundNotificationClickListener() {
                @Override
                public void foregroundNotificationClick(Context context, Intent intent) {
                    try {
                        // Uses the module's instance context at click time, not the context handed
                        // to the listener, so this cast can throw if that context is not an
                        // Activity.
                        Activity activity = (Activity) mUniSDKInstance.getContext();
                        Intent entryIntent = new Intent(Intent.ACTION_MAIN);
                        entryIntent.setClassName(activity.getPackageName(), "io.dcloud.PandoraEntry");
                        entryIntent.putExtra("BaKeepaliveSuit", "BaKeepaliveSuit");
                        entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(entryIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Unlike AManager, this path always uses ENERGY and offers no rogue option.
            KeepLive.RunMode runMode = KeepLive.RunMode.ENERGY;
            PCU.abc((Activity) context);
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
     * Optional keys are channelId, channelName, ID, title, ticker and content. Empty channelId or
     * channelName strings keep the defaults, while title and content are taken as given.
     */
    @UniJSMethod(uiThread = true)
    public void onShowNotify(JSONObject options, final UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            String channelID = "Ba-KeepAlive";
            String channelName = "Ba-KeepAlive";
            int ID = 99;
            String ticker = "Ba-KeepAlive";
            String contentTitle = "Ba-KeepAlive";
            String contentText = "Ba-KeepAlive is running";
            if (options != null) {
                if (options.containsKey("channelId")) {
                    String v = options.getString("channelId");
                    if (!TextUtils.isEmpty(v)) {
                        channelID = v;
                    }
                }
                if (options.containsKey("channelName")) {
                    String v = options.getString("channelName");
                    if (!TextUtils.isEmpty(v)) {
                        channelName = v;
                    }
                }
                if (options.containsKey("ID")) {
                    // Any int is accepted here; reusing an ID replaces the notification already
                    // posted under it.
                    ID = options.getIntValue("ID");
                }
                if (options.containsKey("title")) {
                    contentTitle = options.getString("title");
                }
                if (options.containsKey("ticker")) {
                    ticker = options.getString("ticker");
                }
                // An empty ticker falls back to the title. Example: {title: "Sync", ticker: ""}
                // gives ticker "Sync". This runs only when options is non-null; otherwise the
                // default ticker stays.
                if (TextUtils.isEmpty(ticker)) {
                    ticker = contentTitle;
                }
                if (options.containsKey("content")) {
                    contentText = options.getString("content");
                }
            }
            PCU.abc((Activity) context);
            NotifyManager.showNotifyOngoing(context, channelID, channelName, ID, ticker, contentTitle, contentText);

            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onShowNotify error : " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void onCancelNotify(JSONObject options, final UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            String channelID = "Ba-KeepAlive";
            String channelName = "Ba-KeepAlive";
            int ID = 99;
            if (options != null) {
                if (options.containsKey("channelId")) {
                    String v = options.getString("channelId");
                    if (!TextUtils.isEmpty(v)) {
                        channelID = v;
                    }
                }
                if (options.containsKey("channelName")) {
                    String v = options.getString("channelName");
                    if (!TextUtils.isEmpty(v)) {
                        channelName = v;
                    }
                }
                // A negative ID, for example {ID: -1}, makes NotifyManager cancel every
                // notification of the app instead of one.
                if (options.containsKey("ID")) {
                    ID = options.getIntValue("ID");
                }
            }
            PCU.abc((Activity) context);
            NotifyManager.cancelNotifyOngoing(context, channelID, channelName, ID);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onCancelNotify error : " + e.getMessage());
        }
    }

	private void onResult(UniJSCallback callback, boolean ok, String msg) {
		onResult(callback, ok, msg, null);
	}

	/**
	 * Does nothing when callback is null. Example payload: {"ok": false, "msg": "onKeep error :
	 * ..."}; "data" appears only when given.
	 */
	private void onResult(UniJSCallback callback, boolean ok, String msg, JSONObject data) {
		if (callback == null) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put("ok", ok);
		json.put("msg", msg);
        if (data != null) {
            json.put("data", data);
        }
		// 使用 invokeAndKeepAlive 保持 callback 不被销毁，支持多次回调
		callback.invokeAndKeepAlive(json);
	}

}
