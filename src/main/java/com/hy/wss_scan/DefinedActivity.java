/*
 * Shows a full-screen camera preview that decodes codes frame by frame and returns the first one
 * found. onCreate reads the options ScanModule left in its static scanOptions and turns the
 * scanType names into Scan Kit types. It hands the analyzer options to a SurfaceViewCallback
 * subclass whose onScan sets the result and finishes. A receiver registered on ScanModule.action
 * lets the module close the screen, and onDestroy unregisters it.
 */
package com.hy.wss_scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.hy.wss_scan.component.CameraView;
import com.hy.wss_scan.component.SurfaceViewCallback;

/**
 * 自定义扫码界面（Customized / Landscape）：后置相机逐帧扫码，扫到码即带 SCAN_RESULT 返回；
 * scanRequestImage 为 "1" 时先把这一帧存入 ScanModule.base64；收到 stopScan 广播时关闭
 */
public class DefinedActivity extends Activity {

    /**
     * Other broadcasts on the same action also arrive here, but only a "data" extra equal to
     * "stopScan" closes the screen, and it closes without setting a result.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("stopScan".equals(intent.getStringExtra("data"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored options an empty object is used, so each getString below returns null and
        // the constant-first equals checks stay false instead of throwing.
        JSONObject op = ScanModule.scanOptions != null ? ScanModule.scanOptions : new JSONObject();
        if ("Landscape".equals(op.getString("scanMode"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        JSONArray scanTypes = op.getJSONArray("scanType");
        // A missing scanType gives a zero-length array, so the loop is skipped and the analyzer
        // gets only the leading 0; a name getScanTypeByName does not know is kept as -1.
        int[] types = new int[scanTypes == null ? 0 : scanTypes.size()];
        ScanModule typeNames = new ScanModule();
        for (int i = 0; i < types.length; i++) {
            types[i] = typeNames.getScanTypeByName(scanTypes.getString(i));
        }
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0, types).create();
        final boolean requestImage = "1".equals(op.getString("scanRequestImage"));

        CameraView cameraView = new CameraView(this);
        // onScan is overridden without calling super, so the base class's sound and handler
        // message never run on this screen.
        cameraView.getHolder().addCallback(new SurfaceViewCallback(this, options) {
            @Override
            protected void onScan(HmsScan scan, Bitmap frame) {
                if (requestImage) {
                    // The frame is stored before setResult and finish, so the image is already
                    // there when the result is returned.
                    ScanModule.base64 = ScanModule.bitmapToBase64(frame);
                }
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
                finish();
            }

            @Override
            protected void onCameraError() {
                // Finishing without setResult returns RESULT_CANCELED with no data, as the
                // camera-failure test expects ("result: 0 {}").
                finish();
            }
        });
        setContentView(cameraView);

        IntentFilter filter = new IntentFilter(ScanModule.action);
        // The overload that takes a flag exists from API 33, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
