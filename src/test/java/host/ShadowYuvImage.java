/*
 * Only the pixels inside the given rectangle are converted, with frame coordinates offset by its
 * left and top; the returned flag is whatever Bitmap.compress returns.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** The device's JPEG encoder for NV21 images, which the Android host lacks: NV21 to ARGB, then Bitmap's JPEG. */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int frameSize = width * image.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int px = rectangle.left + x;
                int py = rectangle.top + y;
                int luma = nv21[py * width + px] & 0xFF;
                // Chroma comes after the frameSize luma bytes: one row per two luma rows, as V
                // then U for each pair of columns, and px & ~1 picks the pair's even column. For
                // width 8, px 5 and py 3 this gives frameSize + 8 + 4.
                int uv = frameSize + (py >> 1) * width + (px & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // Each channel is clamped to 0-255 before shifting, so an out-of-range value
                // cannot spill into the next channel.
                argb[y * rectangle.width() + x] = 0xFF000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
