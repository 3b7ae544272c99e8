/*
 * Declares the camera operations that CameraView and other callers use: opening and switching
 * cameras, preview and picture sizes, flash, exposure, zoom, focus, capture, detection and
 * recording. Captured photos come back as raw bytes through OnTakePictureCallback, and CameraView
 * decodes them with BitmapFactory. The flash constants are the values setFlashMode expects;
 * CameraView maps its boolean to TORCH or OFF and uses AUTO separately. Camera types come from the
 * legacy android.hardware.Camera API, and the recording call takes a listener type declared in
 * Camera1Control.
 */
package com.zalletec.free;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ICameraControl {

    /**
     * Receives the encoded picture bytes, which CameraView passes to
     * BitmapFactory.decodeByteArray.
     */
    interface OnTakePictureCallback {
        void onPictureTaken(byte[] data);
    }

    /**
     * Receives frame bytes with a rotation angle and returns an int result.
     */
    interface OnDetectPictureCallback {
        public int onDetect(byte[] data, int rotateAngle);
    }

    public @interface FlashMode {
    }

    public static final int FLASH_MODE_TORCH = 1;
    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_AUTO = 2;

    // 初始化相机
    void initCamera();

    // 手动开启相机
    void openCamera(int cameraId);

    // 重新设置预览大小
    void reSetPreviewSize();

    // 设置自定义摄像头id
    void setCustomCameraId(int cameraId);

    // 设置自定义拍照大小
    void setCustomPicSize(Camera.Size picSize);

    // 设置自定义预览大小
    void setCustomOptSize(Camera.Size customOptSize);
    
    // 设置自定义比特率
    void setCustomBitRate(int customBitRate);
    
    // 设置自定义视频大小
    void setCustomVideoSize(Camera.Size customVideoSize);
    
    // 设置倍率大小
    void setScaleWidth(int scaleWidth);

    // 设置倍率大小
    void setScaleHeight(int scaleHeight);

    // 设置DisplayOrientation
    void setCustomRotation(int customRotation);

    // 启动摄像头
    void start();

    // 停止摄像头
    void stop();

    // 返回显示窗口对象
    View getDisplayView();

    // 设置闪光灯模式
    void setFlashMode(@FlashMode int flashMode);

    // 返回闪光灯模式
    int getFlashMode();

    // 返回某个相机的预览尺寸
    List<Camera.Size> getCustomOptSize(int cameraId);
    
    // 返回某个相机支持的视频尺寸
    List<Camera.Size> getCustomVideoSize(int cameraId);

    // 返回某个相机支持的照片尺寸
    List<Camera.Size> getCustomPicSize(int cameraId);

    // 获取设置
    Camera.Parameters geCameraParameters();

    // 切换相机
    void switchCamera();

    // 切换相机 传入目标摄像头的Id
    void switchCamera(int cameraId);

    // 设置显示方向
    void setDisplayOrientation(int displayOrientation);

    // 暂停摄像头
    void pause();

    // 恢复摄像头
    void resume();

    // 设置曝光
    void setExposureCompensation(int c);

    // 获取曝光
    JSONObject getExposureCompensationVal();

    // 设置是否为后置
    void setIsBack(Boolean res);

    // 获取最大倍率
    int getMaxZoom();

    // 获取预览的边框，用于画框
    Rect getPreviewFrame();

    // 开始拍照
    void takePicture(OnTakePictureCallback callback);

    // 设置识别回调
    public void setDetectCallback(ICameraControl.OnDetectPictureCallback dpc);

    // 是否支持分辨率
    public boolean hasProfile(int width);

    // 刷新权限检查
    void refreshPermission();

    // 设置权限回调
    void setPermissionCallback(PermissionCallback permissionCallback);

    // 相机是否支持缩放
    boolean isZoomSupported();

    // 相机是否支持手动聚焦
    boolean isManualFocusSupported();

    // 手动聚焦
    void setManualFocus(float x, float y);

    // 设置倍率
    void setZoom(int zoom);

    // 停止自动聚焦
    void cancelAutoFocus();

    // 执行自动聚焦
    void satrtAutoFocus();

    // 启动录制
    boolean startRecord(int width, int height, File file, Camera1Control.OnRecordFinishListener callback);

    // 停止录制
    void stopRecord();

    /**
     * CameraView passes this id to Camera.getCameraInfo to read the sensor orientation, so it must
     * be a valid camera index.
     */
    int getCameraId();

    // 获取相机
    public Camera getCamera();

    /**
     * CameraView uses this to mirror crop regions and flip front-camera photos horizontally.
     */
    public boolean isCameraFront();
    
    /**
     * Returned as a shared AtomicBoolean object, so callers on different threads see the same
     * flag.
     */
    public AtomicBoolean getAbortingScan();
}
