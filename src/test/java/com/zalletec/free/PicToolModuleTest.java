/*
 * Drives the zalletec-pictool module's compressImage through a Host whose permissions are already
 * granted, and reads each answer as the newest page callback. One test writes a real PNG and
 * checks the size and format of the file the module writes back. The other checks the error
 * answers for an empty path, a missing file, and a file that does not decode.
 */
package com.zalletec.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicToolModuleTest {
    private final Host host = new Host(true);
    private final File dir = host.entry.getCacheDir();

    /**
     * Callbacks pile up over the Host's life, so the last one is the answer to this call.
     */
    private JSONObject compress(String options) throws Exception {
        host.call("zalletec-pictool", "compressImage", JSONObject.parseObject(options));
        List<Object> answers = host.callbacks();
        return (JSONObject) answers.get(answers.size() - 1);
    }

    private static void assertAnswer(int code, String msg, JSONObject answer) {
        assertEquals(code, answer.getIntValue("code"));
        assertEquals(msg, answer.getString("msg"));
    }

    @Test
    public void compressImageWritesTheImageWithinTheMaximumSize() throws Exception {
        File image = new File(dir, "img.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject answer = compress("{\"path\":\"" + image + "\",\"maxWidth\":100,\"maxHeight\":100,\"format\":\"jpeg\"}");
        assertAnswer(200, "compress success", answer);
        File written = new File(dir, "compress_img.jpg");
        assertEquals(written.getPath(), answer.getString("path"));
        byte[] bytes = Files.readAllBytes(written.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(written.getPath(), bounds);
        // 300x200 fitted into 100x100 scales by a third: 100 wide and 200/3, about 66.7, which is
        // expected as 67.
        assertEquals(100, bounds.outWidth);
        assertEquals(67, bounds.outHeight);
    }

    @Test
    public void compressImageAnswersItsErrors() throws Exception {
        assertAnswer(404, "path is empty", compress("{\"path\":\"\"}"));
        assertAnswer(404, "file not found", compress("{\"path\":\"" + new File(dir, "none.png") + "\"}"));
        File text = new File(dir, "text.png");
        Files.write(text.toPath(), "not an image".getBytes());
        // Text bytes do not decode under the Host's device, which makes invalid image data decode
        // to nothing, so the module answers 201 with the path in its message.
        JSONObject answer = compress("{\"path\":\"" + text + "\"}");
        assertEquals(201, answer.getIntValue("code"));
        assertTrue(answer.getString("msg"), answer.getString("msg").contains(text.getPath()));
    }
}
