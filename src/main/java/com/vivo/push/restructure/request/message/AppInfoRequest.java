/*
 * A WireMessage holding a package name, a code, a version and a level, written to a JsonArrayCodec
 * in that fixed order. The public constructor takes the package name from PushRuntime's context
 * and a fixed version. The protected constructor rebuilds the fields from a codec in the same
 * order that writeTo uses.
 */
package com.vivo.push.restructure.request.message;

import org.json.JSONException;

import com.vivo.push.restructure.PushRuntime;
import com.vivo.push.restructure.request.message.codec.JsonArrayCodec;
import com.vivo.push.restructure.request.message.codec.WireMessage;

public final class AppInfoRequest implements WireMessage  {
    // 应用包名
    private String packageName;

    private int code;

    // 固定版本号
    private long version;

    private int level;

    public AppInfoRequest(int code, int level) {
        this.packageName = PushRuntime.getInstance().getContext().getPackageName();
        this.code = code;
        this.version = 341L;
        this.level = level;
    }

    /**
     * Fields must be read in the same order writeTo writes them. If the array is shorter, the
     * codec returns 0 or null for the missing entries. If an entry cannot be converted, the
     * exception stops the reads and the remaining fields keep their defaults.
     */
    protected AppInfoRequest(JsonArrayCodec in) {
        try {
            this.packageName = in.readString();
            this.code = in.readInt();
            this.version = in.readLong();
            this.level = in.readInt();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void writeTo(JsonArrayCodec out) {
        out.writeString(packageName);
        out.writeInt(code);
        out.writeLong(version);
        out.writeInt(level);
    }

    public static final WireMessage.WireMessageCreator<AppInfoRequest> CREATOR = new AppInfoCreator();
}
