/* Stand-in for the uni-app host app's entry activity (DCloud's runtime, served by no registry): it
 * creates the plug-ins registered in assets/dcloud_uniplugins.json, calls their JS methods as a
 * page's JS would, shows their components, and hands its activity events on to them. */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PandoraEntry extends Activity {
    public final WXSDKInstance instance = new WXSDKInstance(this);
    /** Registered plug-ins: name to {type, class}. */
    private final Map<String, String[]> plugins = new LinkedHashMap<>();
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private final Map<String, UniComponent<?>> components = new LinkedHashMap<>();
    private FrameLayout page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new FrameLayout(this);
        setContentView(page);
        try (InputStream in = getAssets().open("dcloud_uniplugins.json")) {
            for (Object group : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins")) {
                for (Object p : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) p;
                    plugins.put(plugin.getString("name"), new String[]{plugin.getString("type"), plugin.getString("class")});
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("dcloud_uniplugins.json", e);
        }
    }

    /** "module" or "component" for a registered plug-in, else null. */
    public String pluginType(String name) {
        String[] plugin = plugins.get(name);
        return plugin == null ? null : plugin[0];
    }

    /** Calls a module's JS method with the JSON arguments, as the page's JS would. */
    public Object callModule(String name, String method, JSONArray args) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            module = (UniModule) pluginClass(name, "module").getConstructor().newInstance();
            module.mUniSDKInstance = instance;
            if (module instanceof WXModule) {
                ((WXModule) module).mWXSDKInstance = instance;
            }
            modules.put(name, module);
        }
        return call(module, method, args);
    }

    /** Creates a component in the page and returns its ref. */
    public String createComponent(String name) throws Exception {
        String ref = String.valueOf(components.size() + 1);
        for (Constructor<?> c : pluginClass(name, "component").getConstructors()) {
            if (c.getParameterCount() == 3) {
                // The component gets a null parent, and its view is sized MATCH_PARENT to fill the
                // page, where the uni-app runtime gives it a parent container and lays it out from
                // its styles.
                UniComponent<?> component = (UniComponent<?>) c.newInstance(instance, null, new BasicComponentData(ref));
                components.put(ref, component);
                page.addView(component.createView(), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return ref;
            }
        }
        throw new NoSuchMethodException(name + ": no component constructor");
    }

    /** Calls a JS method of the component with that ref. */
    public Object callComponent(String ref, String method, JSONArray args) throws Exception {
        return call(components.get(ref), method, args);
    }

    private Class<?> pluginClass(String name, String type) throws ClassNotFoundException {
        String[] plugin = plugins.get(name);
        if (plugin == null || !type.equals(plugin[0])) {
            throw new ClassNotFoundException("no " + type + " registered as " + name);
        }
        return Class.forName(plugin[1]);
    }

    private Object call(Object target, String name, JSONArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || (!m.isAnnotationPresent(UniJSMethod.class) && !m.isAnnotationPresent(JSMethod.class))) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i].isAssignableFrom(UniJSCallback.class)) {
                    values[i] = new PageCallback();
                } else if (args != null && next < args.size()) {
                    values[i] = args.getObject(next++, types[i]);
                }
            }
            try {
                return m.invoke(target, values);
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /** A JS function of the page: what it is called with reaches the page. */
    private class PageCallback implements UniJSCallback {
        /**
         * Both methods only record the data, so a callback passed to invoke can be called again
         * here, whereas the real runtime lets only invokeAndKeepAlive reuse the JS function.
         */
        @Override
        public void invoke(Object data) {
            instance.received.add(new AbstractMap.SimpleEntry<>("callback", data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules.values()) {
            if (module instanceof WXModule) {
                ((WXModule) module).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (UniModule module : modules.values()) {
            if (module instanceof WXModule) {
                ((WXModule) module).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only components are told of resume, pause and destroy here; the Weex runtime also passes
        // these activity events on to modules.
        for (UniComponent<?> component : components.values()) {
            component.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        for (UniComponent<?> component : components.values()) {
            component.onActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (UniComponent<?> component : components.values()) {
            component.onActivityDestroy();
        }
        super.onDestroy();
    }
}
