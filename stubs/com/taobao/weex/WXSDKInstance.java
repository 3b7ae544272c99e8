/* Stand-in for the weex core carried by the uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package com.taobao.weex;

import android.content.Context;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class WXSDKInstance extends UniSDKInstance {
    public WXSDKInstance(Context context) {
        super(context);
    }
}
