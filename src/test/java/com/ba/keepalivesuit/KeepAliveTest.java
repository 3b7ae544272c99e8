/*
 * Robolectric tests for the "Ba-KeepAlive" module, called through the Host page bridge and
 * directly through AManager. Each test reads the side effects back from the shadows: started
 * activities and services from the Application shadow, and notifications from NotificationManager.
 * Notifications posted by onKeep appear only after the started ForegroundService is run, through
 * host.settle() or runService.
 */
package com.ba.keepalivesuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ba.keeplive.ForegroundService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Host host = new Host(true);
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Calls the module as the page does, unsettled (started activities stay to be seen); returns the answer. */
    private JSONObject call(String method, String... options) throws Exception {
        // Each test passes no options or one JSON object, so the array is "[]" or holds that
        // single object.
        host.entry.callModule("Ba-KeepAlive", method, JSON.parseArray("[" + String.join("", options) + "]"));
        List<Object> answers = host.callbacks();
        // Answers pile up across calls on the same host, so the last one belongs to this call.
        return (JSONObject) answers.get(answers.size() - 1);
    }

    /**
     * isIgnoringBattery is checked separately because its message carries the value after
     * "success".
     */
    private static void assertSuccess(JSONObject answer) {
        assertEquals(true, answer.getBoolean("ok"));
        assertEquals("success", answer.getString("msg"));
    }

    private Intent started() {
        // Each call removes the intent from Robolectric's queue and returns null once nothing is
        // left, so a test can read several starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private Notification posted(int id) {
        for (StatusBarNotification p : notifications.getActiveNotifications()) {
            if (p.getId() == id) return p.getNotification();
        }
        // null means no active notification has that id, which the cancel tests rely on.
        return null;
    }

    private static String text(Notification n) {
        // The result reads "title | text"; a missing extra shows as "null".
        return n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT);
    }

    /** Runs the started service; returns onStartCommand's answer. */
    private int runService() {
        // Takes the service intent the module started, builds ForegroundService with it, and calls
        // onStartCommand by hand (flags 0, start id 1) so its sticky mode can be compared.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ForegroundService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    /** The user taps the notification: it opens the app. */
    private void assertTapOpensApp(Notification n) throws Exception {
        n.contentIntent.send();
        // If the tap went through a service, that service is run first so the activity it starts
        // can be read.
        if (shadowOf(app).peekNextStartedService() != null) runService();
        Intent intent = started();
        assertEquals("io.dcloud.PandoraEntry", intent.getComponent().getClassName());
        // Both the extra's key and its value are "BaKeepaliveSuit".
        assertEquals("BaKeepaliveSuit", intent.getStringExtra("BaKeepaliveSuit"));
    }

    private void assertSettings(String action, Intent intent) {
        assertEquals(action, intent.getAction());
        // The screen is opened for this app only, through a "package:" URI.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void requestIgnoreBatteryOpensTheSystemRequest() throws Exception {
        assertSuccess(call("requestIgnoreBattery"));
        assertSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started());
    }

    @Test
    public void goIgnoreBatteryOpensTheHighPowerList() throws Exception {
        assertSuccess(call("goIgnoreBattery"));
        // The short form writes a class in the component's own package as "/." plus its name.
        assertEquals("com.android.settings/.Settings$HighPowerApplicationsActivity", started().getComponent().flattenToShortString());
    }

    @Test
    public void isIgnoringBatteryAnswersPowerManager() throws Exception {
        // The module answers whatever PowerManager reports; without this line the answer would be
        // false, as in the AManager test.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        JSONObject answer = call("isIgnoringBattery");
        // The value follows a full-width colon.
        assertEquals("success：true", answer.getString("msg"));
        assertEquals(true, answer.getJSONObject("data").getBoolean("isIgnoring"));
    }

    @Test
    public void onAutoStartOpensTheMakersScreen() throws Exception {
        ComponentName screen = ComponentName.unflattenFromString("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity");
        ShadowBuild.setManufacturer("Xiaomi");
        // The screen must be registered with the package manager, or the module cannot resolve it
        // and falls back.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        assertSuccess(call("onAutoStart"));
        assertEquals(screen, started().getComponent());
    }

    @Test
    public void onAutoStartFallsBackToAppDetails() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI"); // known maker, screen not installed
        assertSuccess(call("onAutoStart"));
        assertSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
        ShadowBuild.setManufacturer("Google"); // unknown maker
        assertSuccess(call("onAutoStart"));
        assertSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
    }

    @Test
    public void onKeepRunsTheForegroundServiceWhoseTapReopensTheApp() throws Exception {
        assertSuccess(call("onKeep", "{\"title\":\"T\",\"content\":\"C\"}"));
        // Unlike onShowNotify, the keep notification is posted by the started service, so the host
        // is settled first.
        host.settle();
        // 13691 is the id every onKeep notification is read under in these tests.
        Notification n = posted(13691);
        assertEquals("T | C", text(n));
        assertTapOpensApp(n);
    }

    @Test
    public void onShowNotifyPostsAnOngoingNotificationThatOpensTheApp() throws Exception {
        assertSuccess(call("onShowNotify", "{\"channelId\":\"ch\",\"channelName\":\"Ch\",\"ID\":7,\"ticker\":\"tk\",\"title\":\"T\",\"content\":\"C\"}"));
        Notification n = posted(7);
        assertEquals("T | C", text(n));
        assertEquals("tk", n.tickerText.toString());
        assertEquals("Ch", notifications.getNotificationChannel(n.getChannelId()).getName().toString());
        // The notification is ongoing, so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTapOpensApp(n);
    }

    @Test
    public void onCancelNotifyCancelsByIdAndAllBelowZero() throws Exception {
        call("onShowNotify", "{\"ID\":5}");
        call("onShowNotify", "{\"ID\":6}");
        assertSuccess(call("onCancelNotify", "{\"ID\":5}"));
        // Cancelling one id leaves the other notification in place, and the next check shows that
        // ID -1 clears them all.
        assertNull(posted(5));
        assertEquals("Ba-KeepAlive | Ba-KeepAlive is running", text(posted(6)));
        assertSuccess(call("onCancelNotify", "{\"ID\":-1}"));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void absentOrEmptyOptionsFallBackToDefaults() throws Exception {
        call("onShowNotify");
        // With no options the notification is posted under id 99 with the default title, text and
        // ticker.
        Notification n = posted(99);
        assertEquals("Ba-KeepAlive | Ba-KeepAlive is running", text(n));
        assertEquals("Ba-KeepAlive", n.tickerText.toString());
        call("onShowNotify", "{\"ID\":8,\"channelId\":\"\",\"channelName\":\"\",\"ticker\":\"\",\"title\":\"T\"}");
        n = posted(8);
        // An empty ticker falls back to the title, and an empty channel name falls back to the
        // default name.
        assertEquals("T", n.tickerText.toString());
        assertEquals("Ba-KeepAlive", notifications.getNotificationChannel(n.getChannelId()).getName().toString());
        // Without options, onCancelNotify cancels the default id 99.
        call("onCancelNotify");
        assertNull(posted(99));

        call("onKeep");
        host.settle();
        assertEquals("Ba-KeepAlive | Ba-KeepAlive is running", text(posted(13691)));
        // Only the empty field falls back to its default, while the given content is kept.
        call("onKeep", "{\"title\":\"\",\"content\":\"C\"}");
        host.settle();
        assertEquals("Ba-KeepAlive | C", text(posted(13691)));
    }

    @Test
    public void aManagerAnswersItsCallbackAndIsRoguePicksRogueMode() throws Exception {
        List<Result> results = new ArrayList<>();
        // Called directly with the entry Activity; no exemption has been set, so the answer is
        // false.
        AManager.isIgnoringBattery(host.entry, results::add);
        assertTrue(results.get(0).isOk());
        assertEquals("success：false", results.get(0).getMsg());
        assertFalse(results.get(0).getData().getBoolean("isIgnoring"));

        // isRogue false gives START_NOT_STICKY and true gives START_STICKY; each runService picks
        // up the service started by the onKeep just before it.
        AManager.onKeep(host.entry, results::add, "T", "C", false);
        assertEquals(Service.START_NOT_STICKY, runService());
        AManager.onKeep(host.entry, results::add, "T", "C", true);
        assertEquals(Service.START_STICKY, runService());
        assertEquals("T | C", text(posted(13691)));
    }

    @Test
    public void aCallThatFailsAnswersItsError() throws Exception {
        // the Application is no Activity: each call fails its (Activity) cast
        for (String method : new String[]{"requestIgnoreBattery", "goIgnoreBattery", "isIgnoringBattery", "onAutoStart", "onKeep", "onShowNotify", "onCancelNotify"}) {
            List<Result> results = new ArrayList<>();
            // Reflection reaches each method's (Context, Callback) overload by name, so a renamed
            // method or a changed signature fails here.
            AManager.class.getMethod(method, Context.class, AManager.Callback.class).invoke(null, app, (AManager.Callback) results::add);
            assertFalse(results.get(0).isOk());
            assertTrue(results.get(0).getMsg(), results.get(0).getMsg().startsWith(method + " error : "));
        }
        // A failed call must leave no activity, service or notification behind.
        assertNull(started());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
