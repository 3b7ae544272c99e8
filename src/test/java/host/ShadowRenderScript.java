package host;

import android.content.Context;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Android host has no RenderScript engine (its scripts would run as no-ops): the device reports none. */
@Implements(RenderScript.class)
public class ShadowRenderScript {
    @Implementation
    protected static RenderScript create(Context context) {
        // Every create throws, so code under test takes its path for a device without
        // RenderScript.
        throw new RSRuntimeException("RenderScript is not available on this device");
    }
}
