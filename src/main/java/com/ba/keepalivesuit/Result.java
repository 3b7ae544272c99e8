package com.ba.keepalivesuit;

import org.json.JSONObject;

/**
 * What AManager hands its Callback: whether the call went well, a message, and data where the call has any.
 */
public class Result {
    private boolean ok;
    private String msg;
    private JSONObject data;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Built by hand rather than through a JSONObject: quote() escapes msg, and "data" appears
        // only when set, so a call without data reads {"ok":…,"msg":…}.
        return "{\"ok\":" + ok + ",\"msg\":" + JSONObject.quote(msg) + (data != null ? ",\"data\":" + data : "") + "}";
    }
}
