/*
 * Hosts a barcode scanner and a still-photo camera in one frame layout. The constructor runs in a
 * fixed order: it asks for camera and storage permissions, adds a full-size HMS RemoteView that
 * reports the first decoded value to the scan listener, binds a CameraX ImageCapture to the back
 * camera, and then adds a capture button and a flash button, which are added last and so stack
 * above the scanner. Photo results reach the photo listener as a map holding either "path" or
 * "error". The torch uses a separate legacy Camera handle. The lifecycle methods forward to
 * RemoteView, and onDestroy also releases the torch and the CameraX bindings.
 */
package com.vellefen.ylplugin_scancode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ScanView extends FrameLayout {
    private static final String TAG = "HmsScanView";
    /**
     * Stays null when the context is not an Activity, and every lifecycle method checks it before
     * forwarding.
     */
    private RemoteView remoteView;
    /**
     * True only after bindToLifecycle succeeded; takePhoto refuses to capture while it is false.
     */
    private boolean cameraXInit = false;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    /**
     * Set by turnOnFlash only when all torch calls succeed, and cleared by turnOffFlash;
     * toggleFlash reads it to pick the branch.
     */
    private boolean isFlashOn = false;
    /**
     * Opened lazily on the first torch request, then released and nulled when the torch goes off,
     * so the next turn-on opens it again.
     */
    private Camera mFlashCamera; // 保存摄像头引用用于手电筒控制
    private OnScanResultListener onScanResultListener;
    private OnPhotoResultListener onPhotoResultListener;

    public interface OnScanResultListener {
        void onScanResult(String result);
    }

    public interface OnPhotoResultListener {
        void onPhotoResult(Map<String, Object> result);
    }

    public ScanView(Context context) {
        // Both shorter constructors funnel into the three-argument one, so the same setup runs
        // whichever constructor inflation uses.
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The permission request is asynchronous, so the setup steps below run without waiting for
        // the user's answer.
        checkAndRequestPermission(context);
        initRemoteView(context);
        initCameraX(context);
        addCaptureButton(context);
        addFlashButton(context);
    }

    /**
     * Builds the scanner with a bounding box sized from the display rather than from this view,
     * and passes its results to the scan listener.
     */
    private void initRemoteView(Context context) {
        // 获取Activity Context（RemoteView需要Activity）
        if (!(context instanceof Activity)) {
            Log.e(TAG, "Context is not Activity, cannot init RemoteView");
            return;
        }
        Activity activity = (Activity) context;

        // 获取屏幕尺寸
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        // On a 1080 by 2340 display this gives Rect(0, 0, 1080, 2340).
        Rect scanFrameRect = new Rect(0, 0, screenWidth, screenHeight);

        // 构建RemoteView
        remoteView = new RemoteView.Builder()
                .setContext(activity)
                .setBoundingBox(scanFrameRect)
                .setFormat(8191)
                .build();

        // 设置扫码回调
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] results) {
                // Only the first decoded code is passed on; a null or empty batch produces no
                // callback.
                if (results != null && results.length > 0) {
                    String result = results[0].originalValue;
                    // 通知扫码结果
                    if (onScanResultListener != null) {
                        onScanResultListener.onScanResult(result);
                    }
                }
            }
        });

        // 添加RemoteView到布局
        this.addView(remoteView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 生命周期绑定
        remoteView.onCreate(null);
        remoteView.onStart(); // 初始化时触发onStart，后续在Activity生命周期触发
    }
    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Gets the process camera provider and binds a minimum-latency ImageCapture to the back camera
     * under the context's lifecycle; any failure returns early or is caught, leaving cameraXInit
     * false.
     */
    private void initCameraX(Context context) {
        if (!(context instanceof LifecycleOwner)) {
            Log.w(TAG, "Context is not LifecycleOwner, CameraX will not work");
            return;
        }
        LifecycleOwner lifecycleOwner = (LifecycleOwner) context;

        try {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
            // get() blocks the calling thread, here the constructor's, until the provider is
            // ready.
            cameraProvider = cameraProviderFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return;
        }

        // 初始化ImageCapture
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // 绑定CameraX到生命周期
        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        // unbindAll clears any use cases bound earlier on the shared provider before this one is
        // bound.
        try {
            // 先解绑已有的用例，避免冲突
            cameraProvider.unbindAll();
            // 只绑定ImageCapture用例
            cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    imageCapture
            );
            cameraXInit = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addCaptureButton(Context context) {
        ImageView captureButton = new ImageView(context);
        captureButton.setImageResource(android.R.drawable.ic_menu_camera);
        // Sizes are given in dp and scaled by density; at density 3.0 the 56 dp button is 168 px
        // with a 96 px bottom margin.
        int buttonSize = (int) (56 * this.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = (int) (32 * this.getResources().getDisplayMetrics().density);
        captureButton.setLayoutParams(params);
        captureButton.setOnClickListener(v -> takePhoto());
        this.addView(captureButton);
    }

    private void addFlashButton(Context context) {
        ImageView flashButton = new ImageView(context);
        flashButton.setImageResource(android.R.drawable.button_onoff_indicator_on);
        int buttonSize = (int) (40 * this.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // Pinned to the top end corner with 16 dp margins; the icon is set once and does not
        // change with the torch state.
        params.gravity = Gravity.TOP | Gravity.END;
        params.topMargin = (int) (16 * this.getResources().getDisplayMetrics().density);
        params.rightMargin = (int) (16 * this.getResources().getDisplayMetrics().density);
        flashButton.setLayoutParams(params);
        flashButton.setOnClickListener(v -> toggleFlash());
        this.addView(flashButton);
    }

    /**
     * Saves a JPEG to the app cache and reports its absolute path or an error through the photo
     * listener, with callbacks run on the main executor.
     */
    public void takePhoto() {
        // Before CameraX is bound, the caller still receives an error map rather than nothing.
        if (!cameraXInit || imageCapture == null) {
            Log.w(TAG, "CameraX not initialized");
            if (onPhotoResultListener != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("error", "cameraX not init");
                onPhotoResultListener.onPhotoResult(result);
            }
            return;
        }

        Context context = this.getContext();
        // With a non-Activity context the method returns without any callback.
        if (!(context instanceof Activity)) {
            return;
        }

        File photoDir = context.getCacheDir();
        // The millisecond timestamp keeps file names distinct between captures made at different
        // times.
        String photoName = "photo_" + System.currentTimeMillis() + ".jpg";
        File photoFile = new File(photoDir, photoName);

        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(final ImageCapture.OutputFileResults output) {
                        if (onPhotoResultListener != null) {
                            Map<String, Object> result = new HashMap<>();
                            // photoFile is the captured local, so the reported path is the same
                            // file passed in the output options.
                            result.put("path", photoFile.getAbsolutePath());
                            onPhotoResultListener.onPhotoResult(result);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException error) {
                        if (onPhotoResultListener != null) {
                            Map<String, Object> result = new HashMap<>();
                            result.put("error", error.getMessage());
                            onPhotoResultListener.onPhotoResult(result);
                        }
                    }
                }
        );
    }

    /**
     * Opens the default camera on first use, switches it to torch mode and starts its preview; any
     * exception is printed and leaves isFlashOn unchanged.
     */
    public void turnOnFlash() {
        try {
            if (mFlashCamera == null) {
                // 使用Camera API开启手电筒
                mFlashCamera = Camera.open();
            }
            
            Camera.Parameters params = mFlashCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mFlashCamera.setParameters(params);
            mFlashCamera.startPreview();
            isFlashOn = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the torch off, stops the preview and releases the camera; isFlashOn is cleared even
     * when no camera was open.
     */
    public void turnOffFlash() {
        try {
            if (mFlashCamera != null) {
                Camera.Parameters params = mFlashCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mFlashCamera.setParameters(params);
                mFlashCamera.stopPreview();
                mFlashCamera.release();
                mFlashCamera = null;
            }
            isFlashOn = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleFlash() {
        if (isFlashOn) {
            turnOffFlash();
        } else {
            turnOnFlash();
        }
    }

    public void setOnScanResultListener(OnScanResultListener listener) {
        this.onScanResultListener = listener;
    }

    public void setOnPhotoResultListener(OnPhotoResultListener listener) {
        this.onPhotoResultListener = listener;
    }

    // 处理Activity生命周期
    public void onStart() {
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    public void onResume() {
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    public void onPause() {
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    public void onStop() {
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    /**
     * Tears down the scanner, the torch and the CameraX bindings; it can run twice, since
     * onDetachedFromWindow also calls it, and turnOffFlash does nothing the second time because
     * the camera is already null.
     */
    public void onDestroy() {
        if (remoteView != null) {
            remoteView.onDestroy();
        }
        turnOffFlash(); // 组件销毁时关闭手电筒
        if (cameraProvider != null) {
            cameraProvider.unbindAll(); // 解绑所有相机用例
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching performs the full teardown, and setup exists only in the constructor, so
        // re-attaching the same instance does not restore the scanner, torch or CameraX.
        onDestroy();
    }

    /**
     * Runs only for an Activity on API 23 and later; if any of the three permissions is missing it
     * requests all three together with request code 1001, and the break keeps it to a single
     * request.
     */
    private void checkAndRequestPermission(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permissions, 1001);
                    break;
                }
            }
        }
    }
}
