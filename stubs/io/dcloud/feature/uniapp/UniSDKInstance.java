/* Stand-in for DCloud's uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {
    private final Context context;
    /** What the page's JS has received, in order: "callback" or "event TYPE" with its data. */
    public final List<Map.Entry<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
        received.add(new AbstractMap.SimpleEntry<>("event " + type, data));
    }
}
