/* Stand-in for Huawei Scan Kit (served by no registry): the members the plug-ins call, decoding and encoding through ZXing. */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;

/** Scan Kit's scanning screen: the back camera's preview, each frame decoded until a code is read. */
public class ScanKitActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    static final String SCAN_TYPES = "scanTypes";
    private HmsScanAnalyzerOptions options;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(getIntent().getIntExtra(SCAN_TYPES, 0)).create();
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] luminance = new int[size.width * size.height];
        for (int i = 0; i < luminance.length; i++) {
            luminance[i] = 0xFF000000 | (data[i] & 0xFF) * 0x010101;
        }
        Bitmap frame = Bitmap.createBitmap(luminance, size.width, size.height, Bitmap.Config.ARGB_8888);
        HmsScan[] scans = ScanUtil.decodeWithBitmap(this, frame, options);
        if (scans.length > 0 && !isFinishing()) {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", scans[0]));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
