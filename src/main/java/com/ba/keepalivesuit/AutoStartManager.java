/*
 * Opens the phone maker's auto-start settings screen, or this app's system details page when none
 * fits. The lowercased manufacturer is checked against each table key in order, and an entry is
 * used only if its explicit component resolves on this device; otherwise the scan goes on and ends
 * in the fallback.
 */
package com.ba.keepalivesuit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 打开手机厂商的自启动设置页；没有已知页面时打开本应用的详情页
 */
public class AutoStartManager {
    // 厂商 -> 自启动设置页
    private static final String[][] AUTO_START_PAGES = {
            {"xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"},
            {"honor", "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "com.coloros.safecenter/.startupapp.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"},
            {"meizu", "com.meizu.safe/.permission.SmartBGActivity"},
            {"samsung", "com.samsung.android.sm_cn/com.samsung.android.sm.ui.ram.AutoRunActivity"},
            {"oneplus", "com.oneplus.security/.chainlaunch.view.ChainLaunchAppListActivity"},
    };

    public static void openAutoStart(Context context) {
        // A null manufacturer becomes an empty string, which contains no key, so only the fallback
        // runs.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        for (String[] page : AUTO_START_PAGES) {
            if (manufacturer.contains(page[0])) {
                Intent intent = new Intent();
                // A class name starting with a dot, as in the huawei row, is taken relative to the
                // package before it.
                intent.setComponent(ComponentName.unflattenFromString(page[1]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Without this check, a page missing on this ROM would throw
                // ActivityNotFoundException instead of falling through.
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                    return;
                }
            }
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
