/*
 * Robolectric tests for the "wss-scan" module and its "wss-scan-view" component, driven through
 * Host with a generated QR of URL shown to the emulated camera. They cover each scan mode, picture
 * decoding, the type-name table, code building, toast, stopScan, the crash log, the Scan activity,
 * and the component's preview and torch. Camera results depend on the code being shown before the
 * call that opens the camera.
 */
package com.hy.wss_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.hy.wss_scan.component.ScanComponent;
import com.hy.wss_scan.component.SurfaceViewCallback;

import host.Device;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {
    private static final String URL = "https://example.com/wss";
    private Host host;
    private Bitmap qr;

    @Before
    public void setUp() throws Exception {
        // A new Host per test keeps started screens and callbacks from leaking between tests.
        host = new Host(true);
        qr = ScanUtil.buildBitmap(URL, HmsScan.QRCODE_SCAN_TYPE, 240, 240, new HmsBuildBitmapOption.Creator().create());
    }

    private JSONObject scan(String options) throws Exception {
        // The code is shown before the scan call, so the camera that the scan opens already has it
        // in view.
        host.show(qr, 8);
        // Without options, null is passed rather than an empty object.
        host.call("wss-scan", "scan", options == null ? null : JSON.parseObject(options));
        // The scan answer is the first callback the module sends.
        return (JSONObject) host.callbacks().get(0);
    }

    private static void assertScanned(JSONObject answer) {
        assertEquals(URL, answer.getString("scanValue"));
        assertEquals("QRCODE", answer.getString("scanType"));
        // scanStatus 1 marks a successful scan, and the type is reported by name.
        assertEquals(1, answer.getIntValue("scanStatus"));
    }

    @Test
    public void defaultModeAsksPermissionsThenScanKitReads() throws Exception {
        assertScanned(scan("{\"scanMode\":\"default\"}"));
        // Default mode asks for the camera and storage permissions together before Scan Kit runs.
        assertTrue(host.lines.contains("permissions granted: android.permission.CAMERA, android.permission.READ_EXTERNAL_STORAGE"));
    }

    @Test
    public void noOptionsAnswersAsDefault() throws Exception {
        assertScanned(scan(null));
    }

    @Test
    public void deniedPermissionStartsNoScan() throws Exception {
        host.deny = true;
        host.call("wss-scan", "scan", JSON.parseObject("{}"));
        // A denied permission ends the call with no answer and no Scan Kit screen.
        assertTrue(host.callbacks().isEmpty());
        assertFalse(host.lines.toString().contains("ScanKitActivity"));
    }

    @Test
    public void customizedAnswersWithKeyAndImage() throws Exception {
        JSONObject answer = scan("{\"scanMode\":\"Customized\",\"scanKey\":\"k1\",\"scanRequestImage\":\"1\"}");
        // With a scanKey, scanValue becomes an object pairing the key (sKey) with the value
        // (sValue).
        assertEquals("k1", answer.getJSONObject("scanValue").getString("sKey"));
        assertEquals(URL, answer.getJSONObject("scanValue").getString("sValue"));
        byte[] image = Base64.decode(answer.getString("scanImage"), Base64.DEFAULT);
        assertTrue(BitmapFactory.decodeByteArray(image, 0, image.length).getWidth() > 0);
        // The stored frame is emptied after answering, so a later scan does not return an old
        // image.
        assertEquals("", ScanModule.base64);
    }

    @Test
    public void landscapeAndMultiProcessorScanAndAnswer() throws Exception {
        // the device turns its display as the landscape screen asks: the preview stays upright
        shadowOf(host.entry.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertScanned(scan("{\"scanMode\":\"Landscape\",\"scanType\":[\"QRCODE\",\"EAN13\"]}"));
        // From SurfaceViewCallback's formula: ROTATION_90 gives (360+90-90)%360 = 0.
        assertEquals(0, Device.shadow(Device.cameras().get(0)).getDisplayOrientation());
        // A fresh host makes the next scan start from an empty callback list, so get(0) is its
        // answer.
        host = new Host(true);
        assertScanned(scan("{\"scanMode\":\"MultiProcessor\"}"));
        // MultiProcessor opens CommonActivity instead of DefinedActivity.
        assertTrue(host.lines.toString().contains("CommonActivity"));
    }

    @Test
    public void pictureDecodesTheImageOfItsTypes() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String picture = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        JSONObject options = new JSONObject();
        options.put("scanMode", "Picture");
        options.put("scanBase64", picture);
        host.call("wss-scan", "scan", options);
        // The same QR picture, but the type filter now allows only EAN13, so nothing is read.
        options.put("scanType", JSON.parseArray("[\"EAN13\"]"));
        host.call("wss-scan", "scan", options);
        options.put("scanBase64", "data:image/jpeg;base64," + Base64.encodeToString(blankJpeg(), Base64.NO_WRAP));
        // scanType is removed so that the blank image alone explains the failure.
        options.remove("scanType");
        host.call("wss-scan", "scan", options);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);
        options.put("scanBase64", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        host.call("wss-scan", "scan", options);

        // Answers 0 (JPEG) and 3 (PNG) read the QR, so the data-URL header's format does not
        // matter; answers 1 and 2 report status 0 with the no-content message.
        assertScanned((JSONObject) host.callbacks().get(0));
        assertScanned((JSONObject) host.callbacks().get(3));
        for (Object nothing : host.callbacks().subList(1, 3)) {
            assertEquals(0, ((JSONObject) nothing).getIntValue("scanStatus"));
            assertEquals("未扫描出内容", ((JSONObject) nothing).getString("scanMessage"));
        }
    }

    private static byte[] blankJpeg() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A plain white 100x100 picture holds no code.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        blank.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void scanTypeNamesMapToTypesAndBack() {
        ScanModule module = new ScanModule();
        for (String name : new String[]{"AZTEC", "CODE39", "CODE93", "CODE128", "DATAMATRIX", "EAN13", "EAN8", "ITF14",
                "QRCODE", "UPCCODE_A", "UPCCODE_E", "CODABAR"}) {
            // Each of the twelve names maps to a type and back unchanged, and an unknown name
            // gives -1.
            assertEquals(name, module.getScanType(module.getScanTypeByName(name)));
        }
        assertEquals(-1, module.getScanTypeByName("NOPE"));
    }

    @Test
    public void buildCodeDrawsACodeThatDecodesBack() throws Exception {
        host.call("wss-scan", "buildCode", JSON.parseObject("{\"content\":\"hello 你好\",\"type\":\"QRCODE\",\"width\":200,"
                + "\"height\":200,\"margin\":1,\"background\":\"#ffffff\",\"color\":\"#000000\"}"));
        // EAN13 cannot encode letters, so this call answers only {"status":0}.
        host.call("wss-scan", "buildCode", JSON.parseObject("{\"content\":\"letters\",\"type\":\"EAN13\",\"width\":200,"
                + "\"height\":100,\"margin\":1,\"background\":\"#ffffff\",\"color\":\"#000000\"}"));
        JSONObject built = (JSONObject) host.callbacks().get(0);
        assertEquals(1, built.getIntValue("status"));
        // The image comes back as a JPEG data URL, and its header is stripped before decoding.
        byte[] jpeg = Base64.decode(built.getString("codeImage").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        HmsScan[] read = ScanUtil.decodeWithBitmap(host.entry, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length),
                new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE).create());
        // The non-ASCII text survives the encode and decode round trip.
        assertEquals("hello 你好", read[0].getOriginalValue());
        assertEquals("{\"status\":0}", ((JSONObject) host.callbacks().get(1)).toJSONString());
    }

    @Test
    public void showToastCentresTheMessage() throws Exception {
        host.call("wss-scan", "showToast", JSON.parseObject("{\"message\":\"hi\",\"duration\":1}"));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // A duration of 1 selects LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.CENTER, toast.getGravity());
    }

    @Test
    public void stopScanClosesTheOpenScanScreen() throws Exception {
        host.call("wss-scan", "scan", JSON.parseObject("{\"scanMode\":\"Customized\"}"));
        // Customized mode opens DefinedActivity on top of the entry page.
        assertTrue(host.top() instanceof DefinedActivity);
        host.call("wss-scan", "stopScan");
        assertEquals(host.entry, host.top());
        // The screen closed by stopScan sends no scan answer.
        assertTrue(host.callbacks().isEmpty());
    }

    @Test
    public void customizedScreenClosesWhenTheCameraCannotOpen() throws Exception {
        // Without camera permission the camera cannot open, so the screen's onCameraError finishes
        // it.
        shadowOf(host.entry.getApplication()).denyPermissions(Host.PERMISSIONS);
        host.call("wss-scan", "scan", JSON.parseObject("{\"scanMode\":\"Customized\"}"));
        assertEquals(host.entry, host.top());
        // The result is RESULT_CANCELED (0) with no extras.
        assertTrue(host.lines.toString(), host.lines.contains("result: 0 {}"));
    }

    @Test
    public void errLogAppendsEachCrash() throws Exception {
        // The log is written under external storage, which must be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A no-op handler is installed first, so the test begins from a known default handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        host.call("wss-scan", "errLog");
        assertEquals("打开记录崩溃信息功能成功", host.callbacks().get(0));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "APP/errLog.txt").toPath()));
        // Both crashes appear in order, so the log is appended to rather than rewritten.
        assertTrue(log, log.indexOf("first") >= 0 && log.indexOf("second") > log.indexOf("first"));
    }

    @Test
    public void scanActivityReturnsTheValue() throws Exception {
        host.show(ScanUtil.buildBitmap("SCAN-128", HmsScan.CODE128_SCAN_TYPE, 300, 100, new HmsBuildBitmapOption.Creator().create()), 8);
        host.start(Scan.class);
        // The Scan activity returns RESULT_OK (1) with the value under scanValue.
        assertTrue(host.lines.toString(), host.lines.contains("result: 1 {\"scanValue\":\"SCAN-128\"}"));
        host = new Host(false);
        host.deny = true;
        // On a host made without permission and with denial, the activity returns 0 with no data.
        host.start(Scan.class);
        assertTrue(host.lines.toString(), host.lines.contains("result: 0 {}"));
    }

    @Test
    public void componentFiresScanResultAndControlsThePreview() throws Exception {
        String ref = host.make("wss-scan-view");
        host.show(qr, 8);
        assertEquals("{\"detail\":{\"scanStatus\":1,\"scanValue\":\"" + URL + "\",\"scanMessage\":\"扫码成功\"}}",
                JSON.toJSONString(host.events("scanResult").get(0)));
        assertEquals(1, host.events("scanResult").size());
        // Playing the beep moves the player out of PREPARED.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(ScanComponent.mediaPlayer).getState());

        // The open camera is taken from the static so that its state can be checked after later
        // calls.
        Camera camera = SurfaceViewCallback.mCamera;
        host.callComponent(ref, "scanResume");
        host.show(qr, 1);
        // scanResume restarts the preview that a hit stopped, so the code is read once more.
        assertEquals(2, host.events("scanResult").size());
        host.callComponent(ref, "scanResume");
        host.callComponent(ref, "scanPause");
        // Calling scanPause right after scanResume leaves the preview stopped.
        assertFalse(Device.shadow(camera).isPreviewing());
        host.callComponent(ref, "torchON");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        host.callComponent(ref, "torchOFF");
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }
}
