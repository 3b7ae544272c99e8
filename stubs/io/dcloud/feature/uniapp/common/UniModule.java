/* Stand-in for DCloud's uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A module: the host creates it and sets its SDK instance before the first call. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
