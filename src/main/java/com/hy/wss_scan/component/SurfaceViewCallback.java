/*
 * Drives the camera for a SurfaceView and runs Scan Kit on each preview frame. surfaceCreated
 * opens the back camera, turns the preview to match the display, and registers this object for
 * frames. onPreviewFrame converts each NV21 frame to a Bitmap and decodes it. On the first hit it
 * stops the preview and calls onScan, which subclasses override. surfaceDestroyed releases the
 * camera, and the static mCamera shares the open camera with code outside the callback.
 */
package com.hy.wss_scan.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Surface 创建后打开后置相机预览，每一帧交给 Scan Kit 解码；扫出结果后停止预览并通知 onScan
 */
public class SurfaceViewCallback implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * This holds null before surfaceCreated succeeds and after surfaceDestroyed runs, so readers
     * must check it; the tests read it to reach the open camera.
     */
    public static Camera mCamera;

    private final Context context;
    private final HmsScanAnalyzerOptions options;

    public SurfaceViewCallback(Context context) {
        // Without explicit options only the type 0 is passed to the analyzer.
        this(context, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create());
    }

    public SurfaceViewCallback(Context context, HmsScanAnalyzerOptions options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back camera; the NullPointerException
            // that follows is a RuntimeException, so it ends in onCameraError too.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            // 后置相机装在 90 度：减去屏幕当前的旋转角，横屏时预览也是正的
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Adding 360 keeps the value non-negative: ROTATION_0 gives 90, ROTATION_90 (1) gives
            // (450-90)%360 = 0, and ROTATION_270 (3) gives 450-270 = 180.
            mCamera.setDisplayOrientation((360 + 90 - rotation * 90) % 360);
            // The callback is set before startPreview so that no frame arrives undecoded.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onCameraError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is cleared first so that no frame reaches a released camera, and nulling
        // the field makes a second call do nothing.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames arrive as NV21, the camera's default preview format, and are packed at
        // JPEG quality 90 and decoded back because decodeWithBitmap takes a Bitmap.
        Camera.Size size = camera.getParameters().getPreviewSize();
        YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out)) {
            // A frame that fails to compress is dropped, and the next frame tries again.
            return;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        HmsScan[] scans = ScanUtil.decodeWithBitmap(context, frame, options);
        // Only the first result is used, and stopping the preview ends further frames, so each
        // startPreview yields at most one onScan while the camera stays open.
        if (scans != null && scans.length > 0 && scans[0] != null) {
            camera.stopPreview();
            onScan(scans[0], frame);
        }
    }

    /**
     * 相机打不开（无权限、被占用或没有后置相机）时调用；扫码界面覆写它来关闭自己
     */
    protected void onCameraError() {
    }

    /**
     * 扫码成功：播放提示音，把结果交给 ScanComponent
     */
    protected void onScan(HmsScan scan, Bitmap frame) {
        // Both statics are null-checked, so this default runs even when no ScanComponent has set
        // them up; message code 1 carries the decoded text.
        if (ScanComponent.mediaPlayer != null) {
            ScanComponent.mediaPlayer.start();
        }
        if (ScanComponent.scanHandle != null) {
            ScanComponent.scanHandle.obtainMessage(1, scan.getOriginalValue()).sendToTarget();
        }
    }
}
