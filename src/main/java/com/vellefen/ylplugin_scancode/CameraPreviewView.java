/*
 * A SurfaceView that opens camera 0 with the legacy Camera API, shows its preview on this view's
 * surface and hands every preview frame's bytes, with the preview size, to a registered
 * OnFrameListener. Opening needs two conditions: startCamera must have been called and the surface
 * must exist. Whichever of startCamera or surfaceCreated happens second opens the camera.
 * surfaceChanged, or startCamera when the surface already exists, starts the preview. pauseCamera
 * and surfaceDestroyed both release the camera, and toggleFlash switches torch mode on the open
 * camera.
 */
package com.vellefen.ylplugin_scancode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraPreviewView";
    private Camera camera;
    private SurfaceHolder holder;
    private OnFrameListener frameListener;
    private int previewWidth, previewHeight;
    /**
     * Holds the last flash mode that toggleFlash actually applied, so toggleFlashState can invert
     * it. It only changes after setParameters succeeds.
     */
    private boolean isTorchOn = false;
    private boolean shouldStartCamera = false; // 标记是否应该启动相机
    private boolean surfaceReady = false; // 标记Surface是否已准备好

    public interface OnFrameListener {
        void onFrame(byte[] data, int width, int height);
    }

    public CameraPreviewView(Context context) {
        super(context);
        init();
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        holder = getHolder();
        holder.addCallback(this);
    }

    public void setOnFrameListener(OnFrameListener listener) {
        this.frameListener = listener;
    }

    /**
     * 检查是否有相机权限
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) 
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 启动相机（不启动扫描）
     */
    public void startCamera() {
        Log.d(TAG, "startCamera() called");
        // The flag is set first so that a surface created later still opens the camera in
        // surfaceCreated.
        shouldStartCamera = true;
        
        // 如果Surface已经准备好，立即打开相机
        if (surfaceReady) {
            // The surface already exists here, so no surfaceCreated or surfaceChanged will come to
            // start the preview; both steps run now.
            openCamera();
            startPreview();
        }
        // 否则等Surface准备好后再打开
    }

    /**
     * 暂停相机
     */
    public void pauseCamera() {
        Log.d(TAG, "pauseCamera() called");
        // Clearing the flag stops the next surfaceCreated from reopening the camera.
        shouldStartCamera = false;
        stopCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");
        surfaceReady = true;
        
        // 如果应该启动相机，现在打开
        if (shouldStartCamera && hasCameraPermission()) {
            openCamera();
        } else {
            Log.d(TAG, "Not opening camera: shouldStartCamera=" + shouldStartCamera + ", hasPermission=" + hasCameraPermission());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // camera is null when opening was not requested, permission was missing or opening failed;
        // in those cases there is nothing to preview.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed()");
        // With readiness cleared, a later startCamera only records the request and waits for the
        // next surfaceCreated.
        surfaceReady = false;
        stopCamera();
    }

    /**
     * 打开相机（不启动预览和扫描）
     */
    private void openCamera() {
        if (!hasCameraPermission()) {
            Log.e(TAG, "Cannot open camera: no permission");
            return;
        }
        
        // openCamera can be reached from both startCamera and surfaceCreated, so a second call
        // must not open the device again.
        if (camera != null) {
            Log.d(TAG, "Camera already opened");
            return;
        }
        
        try {
            Log.d(TAG, "Opening camera...");
            camera = Camera.open(0); // 后置摄像头
            // The preview target has to be set before startPreview runs in surfaceChanged or
            // startCamera.
            camera.setPreviewDisplay(holder);
            
            // 相机参数配置
            Camera.Parameters parameters = camera.getParameters();
            
            // 设置缩放级别
            if (parameters.isZoomSupported()) {
                // setZoom takes an index into the device's zoom steps, not a magnification ratio.
                parameters.setZoom(2);
            }
            
            // 对焦配置
            List<String> focuses = parameters.getSupportedFocusModes();
            // Focus modes are tried in a fixed order: continuous picture, then continuous video,
            // then auto. If none is supported, the device default stays.
            if (focuses != null) {
                if (focuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focuses.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            
            // 记录预览尺寸
            Camera.Size size = parameters.getPreviewSize();
            // These sizes are read once here and reported with every frame. They describe the raw
            // frame buffer, which setDisplayOrientation below does not rotate.
            previewWidth = size.width;
            previewHeight = size.height;
            
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90); // 竖屏
            // From here on, every preview frame reaches onPreviewFrame until stopCamera clears the
            // callback.
            camera.setPreviewCallback(this);
            
            Log.d(TAG, "Camera opened successfully");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to open camera", e);
            e.printStackTrace();
            // A failure part-way through releases whatever was opened and nulls the field, so a
            // later startCamera can try again.
            stopCamera();
        }
    }

    /**
     * 启动预览
     */
    private void startPreview() {
        if (camera != null) {
            try {
                camera.startPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止相机
     */
    public void stopCamera() {
        if (camera != null) {
            try {
                // The frame callback is removed before stopping and releasing, so no frame is
                // delivered for a released camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                // ignore
            }
            // The field is cleared even if release threw, so openCamera will not treat a broken
            // instance as already open.
            camera = null;
        }
    }

    /**
     * 闪光灯控制
     */
    public void toggleFlash(boolean turnOn) {
        if (camera == null) {
            return;
        }
        
        try {
            Camera.Parameters parameters = camera.getParameters();
            
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null) {
                return; // 设备不支持闪光灯
            }
            
            // Each mode is applied only if the device lists it. When it is not listed, the method
            // returns through the else branch and isTorchOn keeps its old value.
            if (turnOn && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (!turnOn && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                return; // 设备不支持相应的闪光灯模式
            }
            
            camera.setParameters(parameters);
            isTorchOn = turnOn;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换闪光灯状态
     */
    public void toggleFlashState() {
        toggleFlash(!isTorchOn);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (frameListener != null) {
            // The width and height are the values captured in openCamera, not read from each
            // frame.
            frameListener.onFrame(data, previewWidth, previewHeight);
        }
    }
}
