/* Stand-in for the weex core carried by the uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.common.UniModule;

/** A weex module: the host hands it the activity's results and permission answers. */
public class WXModule extends UniModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
