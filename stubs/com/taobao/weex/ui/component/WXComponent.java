/* Stand-in for the weex core carried by the uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package com.taobao.weex.ui.component;

import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

public abstract class WXComponent<T extends View> extends UniComponent<T> {
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        super(instance, parent, data);
    }
}
