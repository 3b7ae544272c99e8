/* Stand-in for DCloud's uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/** A JS function handed to a plug-in method. */
public interface UniJSCallback extends JSCallback {
}
