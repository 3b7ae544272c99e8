/*
 * Robolectric tests for the "ylplugin-scancode-view" component and the "ylplugin-scancode"
 * module's takePhoto. Each test opens a fresh host with the view made and shows a CODE128 picture
 * of its own. The view answers from its own threads, so nth settles the host until the expected
 * count of events or callbacks arrives. Decoded images are checked by reading them back with Scan
 * Kit in photo mode.
 */
package com.vellefen.ylplugin_scancode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import host.Device;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

/** HmsScanView keeps its scan state in statics: each test resets it and reads a code of its own. */
@RunWith(RobolectricTestRunner.class)
public class HmsScanViewTest {
    private static final String VIEW = "ylplugin-scancode-view";

    /** A white portrait picture with a CODE128 of the text where the scan box reads. */
    private static Bitmap code(String text) throws Exception {
        Bitmap c = ScanUtil.buildBitmap(text, HmsScan.CODE128_SCAN_TYPE, 240, 80, new HmsBuildBitmapOption.Creator().create());
        int[] pixels = new int[c.getWidth() * c.getHeight()];
        c.getPixels(pixels, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // The 240x80 code covers x 45 to 284 and y 40 to 119 of the 480x640 white picture.
        picture.setPixels(pixels, 0, c.getWidth(), 45, 40, c.getWidth(), c.getHeight());
        return picture;
    }

    private static String read(byte[] image) {
        HmsScan[] scans = ScanUtil.decodeWithBitmap(null, BitmapFactory.decodeByteArray(image, 0, image.length),
                new HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create());
        // This returns null when nothing decodes, so an assertion shows a blank image as null.
        return scans.length == 0 ? null : scans[0].getOriginalValue();
    }

    private static String readJpegUrl(String url) {
        assertTrue(url, url.startsWith("data:image/jpeg;base64,"));
        // Everything up to and including the first comma is the data-URL header.
        return read(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
    }

    private Host host;
    private String ref;

    /** The page with the view made; the scan state of earlier tests reset. */
    private void open(boolean granted) throws Exception {
        // The flag decides whether the host grants the camera permission, and
        // startCameraPreviewsOncePermissionCameLate passes false.
        host = new Host(granted);
        ref = host.make(VIEW);
        host.callComponent(ref, "resetLastBarcode");
    }

    /** The nth of what the page got, its detail if any: the view answers from its own threads, so wait for it. */
    private JSONObject nth(Supplier<List<Object>> got, int n) {
        // The host is settled up to 40 times, then the exact count is asserted, so an extra event
        // fails just as a missing one does.
        for (int i = 0; i < 40 && got.get().size() < n; i++) {
            host.settle();
        }
        assertEquals(n, got.get().size());
        JSONObject data = (JSONObject) JSON.toJSON(got.get().get(n - 1));
        // Events wrap their payload in "detail", while module callbacks do not.
        return data.containsKey("detail") ? data.getJSONObject("detail") : data;
    }

    @Test
    public void aCodeSeenFiresOnBarcodeOnceThenItsImage() throws Exception {
        open(true);
        host.show(code("YL-A1"), 5);
        // onBarcode fires with an empty base64, and the image follows in its own onBarcodeImage
        // event.
        assertEquals(JSON.parseObject("{barcode:'YL-A1',base64:''}"), nth(() -> host.events("onBarcode"), 1));
        JSONObject image = nth(() -> host.events("onBarcodeImage"), 1);
        assertEquals("YL-A1", image.getString("barcode"));
        assertEquals("YL-A1", readJpegUrl(image.getString("base64")));
    }

    @Test
    public void twoEqualReadsConfirmACodeWhichIsNotRepeatedUntilReset() throws Exception {
        open(true);
        Bitmap code = code("YL-B2");
        host.show(code, 1);
        // A single read does not confirm a code.
        assertEquals(0, host.events("onBarcode").size());
        host.show(code, 1);
        nth(() -> host.events("onBarcode"), 1);
        host.show(code, 3);
        // Once confirmed, the same code does not fire again however often it is seen.
        assertEquals(1, host.events("onBarcode").size());
        host.callComponent(ref, "resetLastBarcode");
        host.show(code, 2);
        // After the reset two more reads confirm it again, so the count reaches 2.
        nth(() -> host.events("onBarcode"), 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY bitmaps lose their pixels when turned by a Matrix: the saved photo would be blank
    public void takePhotoFiresTheSavedPictureOrItsDataUrl() throws Exception {
        open(true);
        host.show(code("YL-P1"), 1);
        host.callComponent(ref, "takePhoto", JSON.parseObject("{returnType:'base64'}"));
        JSONObject photo = nth(() -> host.events("photoResult"), 1);
        assertEquals("YL-P1", readJpegUrl((String) photo.remove("data")));
        // Apart from the image, the event echoes returnType and reports success.
        assertEquals(JSON.parseObject("{returnType:'base64',success:true}"), photo);
        host.callComponent(ref, "takePhoto", JSON.parseObject("{returnType:'path'}"));
        Uri saved = Uri.parse(nth(() -> host.events("photoResult"), 2).getString("data"));
        // The path answer is a content URI whose picture still holds the code.
        assertEquals("content", saved.getScheme());
        try (InputStream in = host.entry.getContentResolver().openInputStream(saved)) {
            assertEquals("YL-P1", read(in.readAllBytes()));
        }
    }

    @Test
    public void moduleTakePhotoAnswersForTheViewOfTheRef() throws Exception {
        open(true);
        host.show(code("YL-M1"), 1);
        host.call("ylplugin-scancode", "takePhoto", JSON.parseObject("{returnType:'base64'}").fluentPut("ref", ref));
        JSONObject answer = nth(host::callbacks, 1);
        assertEquals("YL-M1", readJpegUrl((String) answer.remove("data")));
        // The module answers under "type" where the view's event uses "returnType".
        assertEquals(JSON.parseObject("{type:'base64',success:true}"), answer);
    }

    @Test
    public void takePhotoErrors() throws Exception {
        open(true);
        host.callComponent(ref, "takePhoto", JSON.parseObject("{returnType:'path'}"));
        // No frame has been shown yet, so there is nothing to photograph.
        assertEquals(JSON.parseObject("{returnType:'path',success:false,error:'no frame or cameraView null'}"),
                nth(() -> host.events("photoResult"), 1));
        String[][] answers = {{null, "options is null"}, {"{}", "ref is required"}, {"{ref:'x'}", "scanView not found for ref: x"},
                {"{ref:'" + ref + "'}", "no frame or cameraView null"}};
        for (int i = 0; i < answers.length; i++) {
            host.call("ylplugin-scancode", "takePhoto", answers[i][0] == null ? null : JSON.parseObject(answers[i][0]));
            // Callbacks accumulate, so the i-th call's answer is number i+1.
            JSONObject answer = nth(host::callbacks, i + 1);
            assertEquals(answers[i][1], answer.get("error"));
            assertEquals(false, answer.get("success"));
        }
    }

    @Test
    public void setFlashAndToggleFlashSwitchTheTorch() throws Exception {
        open(true);
        // This is the first camera the view opened.
        Camera camera = Device.cameras().get(0);
        host.callComponent(ref, "setFlash", JSON.parseObject("{on:true}"));
        assertEquals("torch", camera.getParameters().getFlashMode());
        host.callComponent(ref, "toggleFlash");
        assertEquals("off", camera.getParameters().getFlashMode());
        // Without an on value, toggleFlash flips the torch.
        host.callComponent(ref, "toggleFlash");
        assertEquals("torch", camera.getParameters().getFlashMode());
        host.callComponent(ref, "toggleFlash", JSON.parseObject("{on:false}"));
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void startCameraPreviewsOncePermissionCameLate() throws Exception {
        open(false);
        // Without permission the view opens no camera.
        assertEquals(0, Device.cameras().size());
        host.grant();
        host.callComponent(ref, "startCamera");
        // After the grant, startCamera opens the camera and starts its preview.
        assertTrue(Device.shadow(Device.cameras().get(0)).isPreviewing());
    }
}
