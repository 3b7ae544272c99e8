/*
 * A WireMessage with six fields, read from a JsonArrayCodec in the order package name, code,
 * timestamp, flags, level, mode. writeTo writes them back in that same order. Getters expose code,
 * flags and mode.
 */
package com.vivo.push.restructure.request.message;

import com.vivo.push.util.LogUtil;

import org.json.JSONException;

import com.vivo.push.restructure.request.message.codec.JsonArrayCodec;
import com.vivo.push.restructure.request.message.codec.WireMessage;

public final class CfToClientRequest implements WireMessage {
    public static final WireMessage.WireMessageCreator<CfToClientRequest> CREATOR = new CfToClientCreator();
    private int code;
    private int flags;
    private int level;

    /**
     * If an entry cannot be converted, for example a non-numeric second entry, reading stops
     * there. The exception is logged, and code, timestamp, flags, level and mode stay 0.
     */
    protected CfToClientRequest(JsonArrayCodec in) {
        try {
            this.packageName = in.readString();
            this.code = in.readInt();
            this.timestamp = in.readLong();
            this.flags = in.readInt();
            this.level = in.readInt();
            this.mode = in.readInt();
        } catch (JSONException e) {
            LogUtil.logException("CFToClientDS", e);
        }
    }

    private String packageName;
    private long timestamp;
    private int mode;

    /**
     * The write order mirrors the reading constructor, so a written message reads back into the
     * same fields.
     */
    @Override
    public final void writeTo(JsonArrayCodec out) {
        out.writeString(this.packageName);
        out.writeInt(this.code);
        out.writeLong(this.timestamp);
        out.writeInt(this.flags);
        out.writeInt(this.level);
        out.writeInt(this.mode);
    }

    public final int getCode() {
        return this.code;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final int getMode() {
        return this.mode;
    }
}
