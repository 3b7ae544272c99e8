/* Stand-in for DCloud's uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/** A component: the host creates it, then its host view, and hands it the activity's life cycle. */
public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private final String ref;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData data) {
        this.instance = instance;
        this.ref = String.valueOf(ref);
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        this.instance = instance;
        this.ref = data.ref;
    }

    protected abstract T initComponentHostView(Context context);

    /** Host part: makes the view that the page shows. */
    public T createView() {
        hostView = initComponentHostView(instance.getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public String getRef() {
        return ref;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(ref, type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
