/*
 * Reads a call and its options from system properties, builds a Host with them, and runs the call
 * as one of four kinds, tried in order: a component (made first, then optionally given a method
 * call), a module method, an Activity class to start, or a public static Java method. Any non-null
 * result goes to host.note as "return: ...". callStatic fills in the Java method's Context and
 * interface parameters itself and takes only the remaining ones from the JSON arguments.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/**
 * The start (./run): runs the host app and performs one call, as a page's JS or the app would.
 * Not a test: the default test run does not pick it up. Its input comes as system properties:
 * start.call, start.args (a JSON array), start.frame (an image file), start.view (a component to make
 * first), start.deny, start.lateGrant (permissions granted once the view is made), start.tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels through Matrix turns, and real WEBP
public class Start {

    @Test
    public void start() throws Exception {
        String call = System.getProperty("start.call", "");
        JSONArray args = JSON.parseArray(System.getProperty("start.args", "[]"));
        String frame = System.getProperty("start.frame", "");
        String view = System.getProperty("start.view", "");
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; an
        // unset property gives false.
        boolean lateGrant = Boolean.getBoolean("start.lateGrant");
        boolean deny = Boolean.getBoolean("start.deny");
        // The flag is false whenever start.deny or start.lateGrant is set; with lateGrant,
        // host.grant() runs later, once the view is made.
        Host host = new Host(!deny && !lateGrant);
        host.echo = true;
        host.deny = deny;
        host.tap = Boolean.getBoolean("start.tap");
        if (!frame.isEmpty()) {
            // The image goes to the host before any view is made or any call runs.
            host.show(BitmapFactory.decodeFile(frame), 8);
        }
        // The split is at the last dot: "a.b.Scanner.scan" gives name "a.b.Scanner" and method
        // "scan"; "Scanner" gives name "Scanner" and a null method.
        int dot = call.lastIndexOf('.');
        String name = dot < 0 ? call : call.substring(0, dot);
        String method = dot < 0 ? null : call.substring(dot + 1);
        if (!view.isEmpty() || "component".equals(host.entry.pluginType(name))) {
            String ref = host.make(view.isEmpty() ? name : view);
            if (lateGrant) {
                host.grant();
            }
            // Without start.view the call targets the component itself and ends here; a bare name
            // only makes it. With start.view the call goes on to the dispatch below.
            if (view.isEmpty()) {
                if (method != null) {
                    result(host, host.callComponent(ref, method, args));
                }
                return;
            }
        }
        // The check is dot > 0, not dot >= 0, so ".x" (empty name) and a call with no method never
        // reach the module path.
        if (dot > 0 && "module".equals(host.entry.pluginType(name))) {
            result(host, host.call(name, method, args));
        } else if (isClass(call) && Activity.class.isAssignableFrom(Class.forName(call))) {
            host.start(Class.forName(call).asSubclass(Activity.class));
        } else if (dot > 0 && isClass(name)) {
            result(host, callStatic(host, Class.forName(name), method, args));
        } else {
            throw new IllegalArgumentException("not a module, component, activity or Java API: " + call);
        }
    }

    /**
     * Method.invoke gives null for void methods, so these print nothing.
     */
    private static void result(Host host, Object value) {
        if (value != null) {
            host.note("return: " + value);
        }
    }

    /**
     * Class.forName loads and initializes the class, so its static initializers run even when it
     * is only probed here.
     */
    private static boolean isClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A public static Java API: the host activity for a Context, a printing callback for an interface, ARGS for the rest. */
    private static Object callStatic(Host host, Class<?> api, String name, JSONArray args) throws Exception {
        for (Method m : api.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // Context and interface parameters are filled below, so only the rest must equal the
            // number of JSON arguments; m(Context, String, Listener) needs one.
            long given = java.util.Arrays.stream(types).filter(t -> !Context.class.isAssignableFrom(t) && !t.isInterface()).count();
            // When overloads tie on name and count, the first one getMethods lists wins, and that
            // order is not specified.
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers()) || given != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            // next advances only over plain parameters, so JSON arguments map to them in order,
            // skipping filled ones.
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) {
                    values[i] = host.entry;
                } else if (types[i].isInterface()) {
                    // Every method of the interface, with any arguments, notes only its first
                    // argument, or an empty string when it has none.
                    values[i] = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{types[i]},
                            (proxy, method, a) -> {
                                host.note("callback: " + (a == null ? "" : a[0]));
                                return null;
                            });
                } else if (types[i] == byte[].class) {
                    // A byte[] parameter takes a JSON string as UTF-8 bytes: "hé" gives 3 bytes.
                    values[i] = args.getString(next++).getBytes(StandardCharsets.UTF_8);
                } else if (types[i] == Uri.class) {
                    values[i] = Uri.parse(args.getString(next++));
                } else {
                    // fastjson converts the element to the parameter's type.
                    values[i] = args.getObject(next++, types[i]);
                }
            }
            Object value = m.invoke(null, values);
            // host.settle() runs after the call returns and before its value is noted.
            host.settle();
            return value;
        }
        // Reached when no public static method matches both the name and the count of plain
        // parameters.
        throw new NoSuchMethodException(api.getName() + "." + name + " with " + args.size() + " arguments");
    }
}
