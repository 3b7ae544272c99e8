/*
 * Checks ImageUtils' base64 helpers against the same four bytes from three sources: a byte array,
 * a temporary file, and a content uri whose stream is registered on Robolectric's content
 * resolver. Only byteArrayToBase64 is expected to end its text with a newline.
 */
package com.vellefen.ylplugin_scancode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private static final byte[] BYTES = {(byte) 0x89, 'P', 'N', 'G'};

    @Test
    public void base64OfBytesFilesAndContentUris() throws Exception {
        assertEquals("iVBORw==\n", ImageUtils.byteArrayToBase64(BYTES));
        assertEquals("data:image/png;base64,iVBORw==", ImageUtils.byteArrayToBase64WithPrefix(BYTES, "image/png"));

        File file = File.createTempFile("image", ".png");
        Files.write(file.toPath(), BYTES);
        assertEquals("iVBORw==", ImageUtils.imageFileToBase64(file.getPath()));
        // A path that does not exist gives null rather than an exception.
        assertNull(ImageUtils.imageFileToBase64(file.getPath() + ".missing"));

        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The resolver shadow serves this stream for the uri, so no content provider is needed to
        // read it.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(BYTES));
        assertEquals("iVBORw==", ImageUtils.imageUriToBase64(app, uri));
    }
}
