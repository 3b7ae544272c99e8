/* Stand-in for Compressor 2.x (id.zelory:compressor, whose 2.x API no registry serves): the members
 * PicTool calls, doing the real resize and re-encode, on RxJava 2. */
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.reactivex.Flowable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Compressor {
    /**
     * With no setMaxWidth or setMaxHeight call this stub never downscales, whereas Compressor 2.x
     * defaults to 612 by 816.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    private int quality = 80;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private String destinationDirectoryPath;

    public Compressor(Context context) {
        destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "images";
    }

    public Compressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Compressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public Compressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Compressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    public Compressor setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
        return this;
    }

    /** Emits the compressed file, written under that name in the destination folder. */
    public Flowable<File> compressToFileAsFlowable(File imageFile, String compressedFileName) {
        return Flowable.fromCallable(() -> compressToFile(imageFile, compressedFileName));
    }

    private File compressToFile(File imageFile, String compressedFileName) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + imageFile);
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bounds.outWidth, (float) maxHeight / bounds.outHeight));
        // The whole image is decoded at full size and never rotated by its EXIF orientation,
        // unlike Compressor 2.x, which subsamples while decoding and applies that rotation.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        File directory = new File(destinationDirectoryPath);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        File compressed = new File(directory, compressedFileName);
        try (OutputStream out = new FileOutputStream(compressed)) {
            bitmap.compress(compressFormat, quality, out);
        }
        return compressed;
    }
}
