package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** The device under the host: one back camera showing a picture, surfaces, and media the player knows. */
public final class Device {
    /**
     * Identity set of views whose surface exists. Adding or removing reports a change only once,
     * so repeated calls from each step fire the callbacks once per creation.
     */
    private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Bitmap picture;

    private Device() {
    }

    /**
     * Resets the static state left by an earlier test, then registers camera 0 as a back camera
     * mounted at 90 degrees, which nv21 assumes.
     */
    public static void start() {
        ShadowDeviceCamera.opened.clear();
        surfaces.clear();
        picture = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Every media source reports a duration of 100 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // as on a device, data that is not an image decodes to nothing (Robolectric's default makes a 100x100 bitmap of it)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Served under MediaStore's authority, so the app's media inserts and reads reach Media.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
    }

    /** The device's media store: each insert is a file that the app writes and reads through its content uri. */
    public static class Media extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1: the nth insert returns id n for file "media" + (n - 1). openFile
            // subtracts 1 to match. An unknown id throws.
            files.add(new File(getContext().getCacheDir(), "media" + files.size()));
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** What the camera sees from now on. */
    public static void show(Bitmap picture) {
        Device.picture = picture;
    }

    public static List<Camera> cameras() {
        return new ArrayList<>(ShadowDeviceCamera.opened);
    }

    public static ShadowCamera shadow(Camera camera) {
        return Shadow.extract(camera);
    }

    /** Creates (or, with created false, destroys) the surface of each SurfaceView under the view. */
    public static void surfaces(View view, boolean created) {
        if (view instanceof SurfaceView && (created ? surfaces.add((SurfaceView) view) : surfaces.remove(view))) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // The callbacks are copied first because a callback may add or remove holder callbacks
            // while they run.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                    // Reports the view's current size, which is 0x0 if it has not been laid out.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    /** Shows one frame of the picture to each camera in preview; false when there is none. */
    public static boolean feedFrame() {
        boolean fed = false;
        for (Camera camera : cameras()) {
            ShadowCamera shadow = shadow(camera);
            // A released or non-previewing camera gets no frame, and nothing is fed before a
            // picture is shown.
            if (picture != null && !shadow.isReleased() && shadow.isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadow.invokePreviewCallback(nv21(picture, size.width, size.height));
                fed = true;
            }
        }
        return fed;
    }

    /**
     * The picture as the NV21 frame of a sensor mounted at 90 degrees: the app turns the frame a quarter
     * clockwise to show it, so the frame holds the picture a quarter turned the other way, fitted on white.
     */
    static byte[] nv21(Bitmap picture, int width, int height) {
        int pw = picture.getWidth();
        int ph = picture.getHeight();
        int[] pixels = new int[pw * ph];
        picture.getPixels(pixels, 0, pw, 0, 0, pw, ph);
        // shown upright the frame is height x width; fit the picture into it
        float scale = Math.min((float) height / pw, (float) width / ph);
        float left = (height - pw * scale) / 2;
        float top = (width - ph * scale) / 2;
        // NV21 is a full Y plane followed by interleaved V,U bytes at half resolution in each
        // direction. For 640x480 that is 460800 bytes. Width and height should be even.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int fy = 0; fy < height; fy++) {
            for (int fx = 0; fx < width; fx++) {
                // Inverse of the quarter turn: frame column fx maps to picture row, and frame row
                // fy maps to the mirrored picture column.
                int px = (int) ((height - 1 - fy - left) / scale);
                int py = (int) ((fx - top) / scale);
                int color = px >= 0 && px < pw && py >= 0 && py < ph ? pixels[py * pw + px] : 0xFFFFFFFF;
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                // BT.601 luma, full range 0..255.
                frame[fy * width + fx] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if ((fx & 1) == 0 && (fy & 1) == 0) {
                    // One V,U pair per 2x2 block, taken from its top-left pixel. It goes at chroma
                    // row fy/2, V first, as NV21 orders them. ShadowYuvImage reads it back the
                    // same way.
                    int uv = width * height + (fy >> 1) * width + fx;
                    // Clamped because the weights can reach just outside 0..255.
                    frame[uv] = (byte) Math.max(0, Math.min(255, 128 + 0.5 * r - 0.419 * g - 0.081 * b));
                    frame[uv + 1] = (byte) Math.max(0, Math.min(255, 128 - 0.169 * r - 0.331 * g + 0.5 * b));
                }
            }
        }
        return frame;
    }
}
