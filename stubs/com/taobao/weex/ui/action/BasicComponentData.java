/* Stand-in for the weex core carried by the uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package com.taobao.weex.ui.action;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public class BasicComponentData extends AbsComponentData {
    public BasicComponentData(String ref) {
        super(ref);
    }
}
