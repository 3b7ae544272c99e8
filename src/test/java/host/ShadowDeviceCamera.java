package host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's camera, which also remembers each camera opened so that the device can show it frames;
 * as on a device, it does not open without the CAMERA permission.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    /**
     * Every camera opened since Device.start cleared this list, released ones too, so a camera
     * keeps its index in Host's lines.
     */
    static final List<Camera> opened = new ArrayList<>();

    @Implementation
    protected static Camera open() {
        // The plain open is camera 0, the back camera registered by Device.start.
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        // Permission is read when open is called, so a grant made afterwards lets a later open
        // succeed.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        // a back camera with a torch, as phones have (Robolectric's default lists only auto, on, off)
        Shadow.<ShadowParameters>extract(camera.getParameters()).setSupportedFlashModes("off", "auto", "on", "torch");
        opened.add(camera);
        return camera;
    }
}
