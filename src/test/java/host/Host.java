/*
 * Every public action (call, make, callComponent, start, show) hands work to the app and then
 * calls settle(). settle() repeats step() until nothing has happened for 300 ms, or until 20 s
 * have passed. Each step first advances the main looper and notes new output through report(). It
 * then handles at most one thing, in a fixed order: a finished child activity, a permission
 * request, an activity started for a result, another started activity, a started service, a camera
 * frame. The activity stack, the per-activity permission answers and the counters into cumulative
 * lists carry state from one step to the next.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.PandoraEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the host app (PandoraEntry) under Robolectric and plays its user and device: answers permission
 * requests, runs the activities and services the code starts, hands results back, shows the camera
 * its picture, and notes each thing that comes back as a line.
 */
public class Host {
    /**
     * Granted at construction when granted is true, and again by grant().
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};

    public final PandoraEntry entry;
    /**
     * Every observed event as one text line, in the order it was seen.
     */
    public final List<String> lines = new ArrayList<>();
    /** Print each line as it comes. */
    public boolean echo;
    /** The user denies permission requests. */
    public boolean deny;
    /** The user taps each notification that is posted. */
    public boolean tap;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Top is the activity now in front; the bottom is always entry, pushed with request code -1
     * and never popped, because step() pops only while more than one is held.
     */
    private final Deque<Running> stack = new ArrayDeque<>();
    /**
     * Intents already taken through the for-result path, so that the same start, seen again among
     * plain started activities, is not noted twice.
     */
    private final List<Intent> forResults = new ArrayList<>();
    /**
     * The permission request last answered for each activity, keyed by identity, because the
     * shadow keeps returning its last request and it must be answered once.
     */
    private final Map<Activity, Object> answered = new IdentityHashMap<>();
    /**
     * Keyed by class name, so a second start of the same service reuses its controller and only
     * runs startCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Notification id to its "title | text" as of the last look, used to spot changed and
     * cancelled notifications.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    private final Map<Camera, String> cameras = new IdentityHashMap<>();
    /**
     * Counts of items already noted from the page's received list, the toasts and the broadcasts;
     * each list only grows, so notes resume from these indexes.
     */
    private int received;
    private int toasts;
    private int broadcasts;
    /**
     * Frames still to feed; show() sets it and step() lowers it only when a frame actually reaches
     * a previewing camera.
     */
    private int frames;

    private static class Running {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** Starts the app; with granted, the user has given it its permissions already. */
    public Host(boolean granted) {
        // Must come first: it resets the static camera list and surfaces, and registers the back
        // camera and the media provider before the app can open either.
        Device.start();
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        // setup() brings the entry activity up to resumed and visible before any call reaches it.
        ActivityController<PandoraEntry> controller = Robolectric.buildActivity(PandoraEntry.class).setup();
        entry = controller.get();
        stack.push(new Running(controller, -1));
    }

    /** The user gives the app its permissions. */
    public void grant() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        note("permissions granted: " + String.join(", ", PERMISSIONS));
    }

    public Object call(String module, String method, Object... args) throws Exception {
        // settle() runs before returning, so the call's callbacks, events and started screens are
        // all noted by the time the caller reads them.
        Object value = entry.callModule(module, method, args(args));
        settle();
        return value;
    }

    public String make(String component) throws Exception {
        String ref = entry.createComponent(component);
        note("component " + component + ": ref " + ref);
        settle();
        return ref;
    }

    public Object callComponent(String ref, String method, Object... args) throws Exception {
        Object value = entry.callComponent(ref, method, args(args));
        settle();
        return value;
    }

    /** Starts the activity for a result, as the app would. */
    public void start(Class<? extends Activity> activity) {
        // Request code 0; step() picks this intent up as started for a result and pushes the new
        // activity.
        entry.startActivityForResult(new Intent(entry, activity), 0);
        settle();
    }

    /** The camera sees the picture for that many frames. */
    public void show(Bitmap picture, int frames) {
        Device.show(picture);
        this.frames = frames;
        settle();
    }

    public Activity top() {
        // Never empty, since entry stays at the bottom.
        return stack.peek().controller.get();
    }

    /** The data of each page callback, in order. */
    public List<Object> callbacks() {
        return received("callback");
    }

    /** The data of each event of that type fired to the page, in order. */
    public List<Object> events(String type) {
        return received("event " + type);
    }

    private List<Object> received(String what) {
        List<Object> found = new ArrayList<>();
        // Iterates under the list's own lock, as report() does when it copies the list.
        synchronized (entry.instance.received) {
            for (Map.Entry<String, Object> e : entry.instance.received) {
                if (e.getKey().equals(what)) {
                    found.add(e.getValue());
                }
            }
        }
        return found;
    }

    private static JSONArray args(Object... args) {
        // A single JSONArray is passed through as the argument list; anything else becomes an
        // array of the arguments. So call(m, f, obj) sends [obj], but a lone JSONArray cannot be
        // sent wrapped as one element.
        return args.length == 1 && args[0] instanceof JSONArray ? (JSONArray) args[0] : (JSONArray) JSON.toJSON(Arrays.asList(args));
    }

    public void note(String line) {
        lines.add(line);
        if (echo) {
            // Lines over 400 characters are cut, with the full length shown after them.
            System.out.println(line.length() > 400 ? line.substring(0, 400) + "... (" + line.length() + " chars)" : line);
        }
    }

    /** Lets the app run until nothing more happens for a while. */
    public void settle() {
        // Each pass advances the looper by 10 ms, while the quiet window is measured in real time
        // and reset by any step that acted or any worker still running. If the app does nothing,
        // the loop ends after about 300 ms; a busy app is cut off at 20 s.
        long end = System.currentTimeMillis() + 20000;
        long quiet = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            if (step() || workersRunning()) {
                quiet = System.currentTimeMillis() + 300;
            }
        }
    }

    /** Whether a thread the app started (a plain Thread, or one of RxJava's) is still at work. */
    private static boolean workersRunning() {
        // Only RUNNABLE threads count, so a worker that is blocked or waiting does not keep
        // settle() going.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && t.getState() == Thread.State.RUNNABLE
                    && (t.getName().startsWith("Thread-") || t.getName().startsWith("Rx"))) {
                return true;
            }
        }
        return false;
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Activity top = top();
        // Called on every step; Device tracks the surfaces it has already created, so callbacks
        // fire once per SurfaceView, even for views added later.
        Device.surfaces(top.getWindow().getDecorView(), true);
        // Output is noted before anything is handled; busy decides the result only when no branch
        // below acts.
        boolean busy = report();
        // A finishing child is popped, its surfaces are destroyed and it is driven to destroyed
        // before its result reaches the new top under the child's request code.
        if (stack.size() > 1 && top.isFinishing()) {
            Running child = stack.pop();
            Device.surfaces(top.getWindow().getDecorView(), false);
            child.controller.pause().stop().destroy();
            ShadowActivity result = shadowOf(top);
            Intent data = result.getResultIntent();
            note("result: " + result.getResultCode() + " " + (data == null ? "{}" : extras(data.getExtras())));
            shadowOf(top()).callOnActivityResult(child.requestCode, result.getResultCode(), data);
            return true;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // The identity check answers each request object once; the grants array starts as 0, which
        // is PERMISSION_GRANTED, and is filled with -1 (PERMISSION_DENIED) when deny is set.
        if (request != null && answered.get(top) != request) {
            answered.put(top, request);
            int[] grants = new int[request.requestedPermissions.length];
            if (deny) {
                shadowOf(app).denyPermissions(request.requestedPermissions);
                Arrays.fill(grants, -1);
            } else {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            note("permissions " + (deny ? "denied: " : "granted: ") + String.join(", ", request.requestedPermissions));
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            return true;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        // The system permission screen is not launched, because its request was answered through
        // getLastRequestedPermission.
        if (forResult != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
            return true; // the system's permission screen: answered above
        }
        if (forResult != null) {
            forResults.add(forResult.intent);
            note("started: " + forResult.intent);
            try {
                // A missing component throws NullPointerException and an unknown class throws
                // ClassNotFoundException; either way the requester gets RESULT_CANCELED with no
                // data.
                Class<? extends Activity> activity = Class.forName(forResult.intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(new Running(Robolectric.buildActivity(activity, forResult.intent).setup(), forResult.requestCode));
            } catch (ClassNotFoundException | NullPointerException e) {
                shadowOf(top).callOnActivityResult(forResult.requestCode, Activity.RESULT_CANCELED, null);
            }
            return true;
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            // Plain starts are only noted, never launched; a start already handled for a result is
            // matched by filterEquals and dropped from forResults without a second note.
            if (!forResults.removeIf(started::filterEquals) && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                note("started: " + started);
            }
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            note("started: " + service);
            ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
                    services.put(service.getComponent().getClassName(), controller);
                }
                // Flags 0 and start id 1 are used for every start.
                controller.withIntent(service).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                note("no such service: " + service.getComponent());
            }
            return true;
        }
        // A frame counts only if a previewing camera took it; the 150 ms real-time pause lets work
        // on other threads run between frames.
        if (frames > 0 && Device.feedFrame()) {
            frames--;
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        }
        return busy;
    }

    /** Notes what came back since the last look: page data, toasts, notifications, cameras. */
    private boolean report() {
        int before = lines.size();
        List<Map.Entry<String, Object>> page;
        synchronized (entry.instance.received) {
            // Copied under the lock so that the notes are written without holding it.
            page = new ArrayList<>(entry.instance.received);
        }
        for (; received < page.size(); received++) {
            note(page.get(received).getKey() + ": " + JSON.toJSONString(page.get(received).getValue()));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            note("broadcast: " + sent.get(broadcasts) + " " + extras(sent.get(broadcasts).getExtras()));
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            // Only the latest toast's text is available, so two toasts shown in the same step both
            // note the second text.
            note("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.put(posted.getId(), text);
            if (!text.equals(notifications.get(posted.getId()))) {
                note("notification " + posted.getId() + ": " + text);
                // With tap set, each new or changed notification with a content intent is tapped
                // once, as it is first seen.
                if (tap && n.contentIntent != null) {
                    try {
                        note("tap: notification " + posted.getId());
                        n.contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        note("tap: cancelled");
                    }
                }
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                note("notification " + id + ": cancelled");
            }
        }
        // Replacing the map with this look's notifications is what lets a later look spot
        // cancelled ids.
        notifications.clear();
        notifications.putAll(now);
        List<Camera> opened = Device.cameras();
        for (int i = 0; i < opened.size(); i++) {
            ShadowCamera camera = Device.shadow(opened.get(i));
            // Only the non-released branch carries the flash suffix, as in "preview, flash torch";
            // a released camera notes just "released". Index i follows the order in which cameras
            // were opened.
            String state = camera.isReleased() ? "released" : (camera.isPreviewing() ? "preview" : "open")
                    + ", flash " + opened.get(i).getParameters().getFlashMode();
            // put returns the previous state, so a line is noted only when the state changes.
            if (!state.equals(cameras.put(opened.get(i), state))) {
                note("camera " + i + ": " + state);
            }
        }
        return lines.size() > before;
    }

    private static String extras(Bundle extras) {
        Map<String, Object> map = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                map.put(key, extras.get(key));
            }
        }
        // Null extras give "{}".
        return JSON.toJSONString(map);
    }
}
