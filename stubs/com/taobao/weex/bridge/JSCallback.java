/* Stand-in for the weex core carried by the uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package com.taobao.weex.bridge;

/** A JS function handed to a plug-in method: invoke answers once, invokeAndKeepAlive may answer again. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
