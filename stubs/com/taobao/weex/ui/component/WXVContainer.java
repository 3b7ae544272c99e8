/* Stand-in for the weex core carried by the uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package com.taobao.weex.ui.component;

import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

public abstract class WXVContainer extends AbsVContainer {
}
