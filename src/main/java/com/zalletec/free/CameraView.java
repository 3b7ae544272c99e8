/*
 * A FrameLayout that hosts the camera preview, forwards control calls to an ICameraControl,
 * handles tap-to-focus and pinch-to-zoom, and processes captured photos. init creates a
 * Camera1Control and adds its display view as the only child, which onLayout stretches to fill
 * this view. takePicture stores per-shot settings in a fresh CameraViewTakePictureCallback and
 * hands it to the control. When the JPEG bytes arrive, the work is given to CameraThreadPool: it
 * picks a rotation, runs crop (decode, rotate, crop, scale or pixel-crop, write JPEG) and passes
 * the Bitmap to the caller. The public flags mManualFocusEnabled and mZoomEnabled gate the
 * gestures, and imgOrientaion overrides the sensor rotation when it is not -1.
 */
package com.zalletec.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 相机预览画面选择容器 封装相机
 */
public class CameraView extends FrameLayout {

    public @interface Orientation {
    }

    /**
     * Degree values for setOrientation, which passes them unchanged to the camera control's
     * setDisplayOrientation.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_HORIZONTAL = 90;
    public static final int ORIENTATION_INVERT = 270;
    private RectF mFocusRect;
    private Paint mFocusPaint;
    /**
     * Toggles between 255 and 100 while the box blinks and keeps its last value between taps. Six
     * toggles bring it back to its starting value.
     */
    private int mFocusRectAlpha = 255; // 初始透明度（完全不透明）
    private boolean mShowFocusRect = false; // 是否显示绿框
    /**
     * Bound to the looper of the thread that constructs the view. showFocusRect clears every
     * pending callback on it, so it should carry only focus-box work.
     */
    private Handler mFocusHandler = new Handler(); // 定时器

    private ScaleGestureDetector mScaleGestureDetector;

    private ICameraControl cameraControl;

    // 返回相机操作控制对象
    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    // 显示来预览的视图
    private View displayView;
    private OnTakePictureCallback autoPictureCallback;
    /**
     * -1 means rotate each capture by the sensor orientation from Camera.CameraInfo. Any other
     * value is used directly as the clockwise rotation in degrees.
     */
    public int imgOrientaion = -1;

    /**
     * Replaced on every takePicture call, so a shot still being processed keeps its own file, size
     * and crop settings.
     */
    private CameraView.CameraViewTakePictureCallback cameraViewTakePictureCallback =
        new CameraView.CameraViewTakePictureCallback();
    public boolean mManualFocusEnabled = false; // 是否打开手动聚焦
    /**
     * Accumulates pinch steps and is clamped to [0, mMaxZoom]. mMaxZoom is read again at the start
     * of each pinch.
     */
    private int mCurrentZoom = 0;
    private int mMaxZoom = 0;
    public boolean mZoomEnabled = false; // 是否打开手动缩放

    /**
     * Every constructor runs init before setupTouchFocus, so cameraControl and displayView exist
     * before any touch can reach the listener.
     */
    public CameraView(Context context) {
        super(context);
        init();
        setupTouchFocus();
    }

    public CameraView(Context context,
                      AttributeSet attrs) {
        super(context,
              attrs);
        init();
        setupTouchFocus();
    }

    public CameraView(Context context,
                      AttributeSet attrs,
                      int defStyleAttr) {
        super(context,
              attrs,
              defStyleAttr);
        init();
        setupTouchFocus();
    }

    // 校准角度
    public void setOrientation(@Orientation int orientation) {
        cameraControl.setDisplayOrientation(orientation);
    }

    private void setupTouchFocus() {
        // 初始化手势检测器
        mScaleGestureDetector = new ScaleGestureDetector(getContext(),
                                                         new ScaleListener());

        // Every event goes to the scale detector first so it tracks all pointers. Only a
        // one-finger ACTION_DOWN with manual focus on and no pinch in progress starts focusing and
        // consumes the event; anything else returns false.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleGestureDetector.onTouchEvent(event);
                // 检查是否是单指触摸+手动聚焦开关打开+没有双指缩放
                if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_DOWN && mManualFocusEnabled
                    && !mScaleGestureDetector.isInProgress()) {
                    handleFocus(event.getX(),
                                event.getY());
                    return true;
                }
                return false;
            }
        });
    }

    private void handleFocus(float x,
                             float y) {
        // 转换坐标到实际相机预览尺寸
        if (!cameraControl.isManualFocusSupported()) return;
        float displayWidth = displayView.getWidth();
        float displayHeight = displayView.getHeight();
        // Skips focusing until the preview view has a laid-out size.
        if (displayWidth <= 0 || displayHeight <= 0) return;
        // The display size cancels out in the two divisions that follow, so the control receives
        // the tap as a fraction of this view. For example, a tap at (540, 960) in a 1080×1920 view
        // gives (0.5, 0.5).
        float previewX = x * displayWidth / getWidth();
        float previewY = y * displayHeight / getHeight();
        cameraControl.setManualFocus(previewX / displayWidth,
                                     previewY / displayHeight);
        // The box is drawn in this view's coordinates at the raw tap position, not in preview
        // coordinates.
        showFocusRect(x,
                      y);
    }

    private void showFocusRect(float x,
                               float y) {
        // 取消上一次点击还未结束的闪烁与隐藏
        mFocusHandler.removeCallbacksAndMessages(null);
        // 显示矩形绿框
        mFocusRect = new RectF(x - 50,
                               y - 50,
                               x + 50,
                               y + 50);
        mFocusPaint = new Paint();
        mFocusPaint.setColor(Color.GREEN);
        mFocusPaint.setStyle(Paint.Style.STROKE);
        mFocusPaint.setStrokeWidth(3);
        mFocusPaint.setAlpha(mFocusRectAlpha); // 设置初始透明度
        mShowFocusRect = true;
        invalidate(); // 触发重绘

        // 闪烁动画：每隔200ms改变一次透明度，共闪烁6次
        final int[] blinkCount = {0};
        // It runs once at once and then every 200 ms. It toggles at 0, 200, … 1000 ms, and the
        // seventh run at 1200 ms schedules the hide at about 2200 ms.
        Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (blinkCount[0] < 6) {
                    // 切换透明度
                    mFocusRectAlpha = (mFocusRectAlpha == 255) ? 100 : 255;
                    mFocusPaint.setAlpha(mFocusRectAlpha);
                    invalidate();
                    blinkCount[0]++;
                    // 200ms后再次执行
                    mFocusHandler.postDelayed(this,
                                              200);
                } else {
                    // 闪烁结束，延迟隐藏框
                    mFocusHandler.postDelayed(() -> {
                        mShowFocusRect = false;
                        invalidate();
                    },
                                              1000);
                }
            }
        };
        mFocusHandler.post(blinkRunnable);
    }

    /**
     * Drawing after super.dispatchDraw puts the box above the preview child.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 绘制边框
        if (mShowFocusRect && mFocusRect != null) {
            canvas.drawRect(mFocusRect,
                            mFocusPaint);
        }
    }

    /**
     * Keeps the screen on only while the camera runs; stop clears the flag.
     */
    public void start() {
        cameraControl.start();
        // 保持屏幕常亮
        setKeepScreenOn(true);
    }

    public void stop() {
        cameraControl.stop();
        // 关闭屏幕常亮
        setKeepScreenOn(false);
    }

    /**
     * true selects the torch (steady light), not auto flash, which is reached only through
     * setFlashAuto. A null argument throws on unboxing.
     */
    public void setFlashMode(Boolean flashAutoMode) {
        if (flashAutoMode) {
            cameraControl.setFlashMode(ICameraControl.FLASH_MODE_TORCH);
        } else {
            cameraControl.setFlashMode(ICameraControl.FLASH_MODE_OFF);
        }
    }

    public void setFlashAuto() {
        cameraControl.setFlashMode(ICameraControl.FLASH_MODE_AUTO);
    }

    public void pause() {
        cameraControl.pause();
    }

    public void setIsBack(Boolean res) {
        cameraControl.setIsBack(res);
    }

    public void setExposureCompensation(int c) {
        cameraControl.setExposureCompensation(c);
    }

    public JSONObject getExposureCompensationVal() {
        return cameraControl.getExposureCompensationVal();
    }

    public void switchCamera() {
        cameraControl.switchCamera();
    }

    public void switchCamera(int camId) {
        cameraControl.switchCamera(camId);
    }


    // 封装拍照回调函数
    private class CameraViewTakePictureCallback implements ICameraControl.OnTakePictureCallback {
        // 目标文件
        private File file;
        // 目标宽度
        private int width = 0;
        // 图像质量
        private int quality = 90;
        // 裁剪比例参数
        private JSONArray cropOption = new JSONArray();
        // 裁剪绝对值参数
        private JSONArray cropPxOption = new JSONArray();
        // 拍照回调
        private OnTakePictureCallback callback;

        /**
         * Decoding and file writing are handed to CameraThreadPool. The camera id is read when
         * that task runs and is used to fetch the sensor orientation.
         */
        @Override
        public void onPictureTaken(final byte[] data) {
            CameraThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int cameraId = cameraControl.getCameraId();
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    // 检查角度是由源代码传入的还是使用系统识别的
                    if (CameraView.this.imgOrientaion == -1) {
                        Bitmap bitmap = crop(file, data, info.orientation, width, quality, cropOption, cropPxOption);
                        // The caller's callback runs inside the pool task and receives null when
                        // writing the file failed.
                        callback.onPictureTaken(bitmap);
                    } else {
                        Bitmap bitmap = crop(file, data, CameraView.this.imgOrientaion, width, quality, cropOption, cropPxOption);
                        callback.onPictureTaken(bitmap);
                    }
                }
            });
        }

    }

    interface OnTakePictureCallback {

        void onPictureTaken(Bitmap data);
    }

    /**
     * Camera1Control is the only control created here, and its display view becomes this layout's
     * child.
     */
    private void init() {
        cameraControl = new Camera1Control(getContext());
        displayView = cameraControl.getDisplayView();
        addView(displayView);
    }

    @Override
    protected void onLayout(boolean changed,
                            int left,
                            int top,
                            int right,
                            int bottom) {
        // Only the preview view is laid out, always at full size, whatever size it measured.
        displayView.layout(0,
                           0,
                           right - left,
                           bottom - top);
    }

    /**
     * 设置拍照参数， 即将下一次调用takePicture方法时做的裁剪处理
     *
     * @param targetWidth 要设置的宽度
     */
    public void takePicture(int targetWidth, int quality, File file, JSONArray cropOption, JSONArray cropPxOption, OnTakePictureCallback callback) {
        // 每次拍照用自己的参数，前一张还在处理时不被覆盖
        cameraViewTakePictureCallback = new CameraView.CameraViewTakePictureCallback();
        cameraViewTakePictureCallback.file = file;
        cameraViewTakePictureCallback.width = targetWidth;
        // A quality of 0 or below keeps the default of 90.
        if (quality > 0) {
            cameraViewTakePictureCallback.quality = quality;
        }
        // Both arrays must be non-null because crop calls size() on them. A crop is applied only
        // when an array holds exactly four values.
        cameraViewTakePictureCallback.cropOption = cropOption;
        cameraViewTakePictureCallback.cropPxOption = cropPxOption;
        cameraViewTakePictureCallback.callback = callback;

        cameraControl.takePicture(cameraViewTakePictureCallback);
    }

    public void setAutoPictureCallback(OnTakePictureCallback callback) {
        autoPictureCallback = callback;
    }

    /**
     * Decodes, rotates, crops by percentage, then either scales (mirroring for the front camera)
     * or crops in pixels. It writes the JPEG to file and returns the final Bitmap, or null on an
     * IOException. Intermediate bitmaps are recycled as each step replaces them.
     */
    private Bitmap crop(File file,byte[] data, int imgOrientaion, int targetWidth, int quality, JSONArray cropOption, JSONArray cropPxOption) {
        Bitmap originBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap rotateBitmap = null;
        if (imgOrientaion != 0) { // 需要旋转图片
            Matrix matrix = new Matrix();
            matrix.postRotate(imgOrientaion); // 顺时针旋转
            rotateBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, false);
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (originBitmap != rotateBitmap) {
                originBitmap.recycle();
            }
        } else {
            rotateBitmap = originBitmap;
        }

        // 裁剪
        if (cropOption.size() == 4) {
            int imgWidth = rotateBitmap.getWidth();
            int imgHeight = rotateBitmap.getHeight();
            float cx = cropOption.getFloat(0);
            float cy = cropOption.getFloat(1);
            float cwidth = cropOption.getFloat(2);
            float cheight = cropOption.getFloat(3);
            // 检查范围
            if (cx > 100) cx = 100;
            if (cy > 100) cy = 100;
            if (cwidth > (100 - cx)) cwidth = 100 - cx;
            if (cheight > (100 - cy)) cheight = 100 - cy;

            // 前置摄像头需要镜像裁剪
            if (cameraControl.isCameraFront()) {
                // Mirrors the region horizontally: cx 10 with cwidth 30 becomes cx 60, matching
                // the flip applied later in the scaling step.
                cx = 100 - (cx + cwidth);
            }

            // 转换百分比到实际像素
            int x = Math.round(cx * (imgWidth / 100f));
            int y = Math.round(cy * (imgHeight / 100f));
            int pWidth = Math.round(cwidth * (imgWidth / 100f));
            int pHeight = Math.round(cheight * (imgHeight / 100f));

            // 创建裁剪后的Bitmap
            Bitmap cropedBitmap = Bitmap.createBitmap(rotateBitmap, x, y, pWidth, pHeight);
            if (rotateBitmap != cropedBitmap) {
                rotateBitmap.recycle();
            }
            rotateBitmap = cropedBitmap;
        }

        // A width of 0 means keep the current width. Scale 1 still runs the scale step, so
        // front-camera shots are still mirrored.
        if (targetWidth == 0) targetWidth = rotateBitmap.getWidth();

        // 缩放，未缩放时按像素裁剪
        Bitmap resultBitmap = rotateBitmap;
        // Because 0 was replaced above, the pixel-crop branch runs only when targetWidth is
        // negative.
        if (targetWidth > 0) {
            int realWidth = resultBitmap.getWidth();
            int realHeight = resultBitmap.getHeight();

            float scale = (float)targetWidth / realWidth;

            Matrix matrix = new Matrix();
            // A negative x scale flips the image horizontally. With targetWidth 1080 and a width
            // of 2160, scale is 0.5 and both sides halve.
            matrix.postScale(cameraControl.isCameraFront() ? -scale : scale, scale);

            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, realWidth, realHeight, matrix, true);
            if (rotateBitmap != resultBitmap) {
                rotateBitmap.recycle();
            }
        } else if (cropPxOption.size() == 4) {
            int imgWidth = resultBitmap.getWidth();
            int x = cropPxOption.getInteger(0);
            int y = cropPxOption.getInteger(1);
            int width = cropPxOption.getInteger(2);
            int height = cropPxOption.getInteger(3);

            // For the front camera, x is measured from the right edge: width 1000, x 100 and crop
            // width 200 give a left edge of 700.
            Bitmap cropedBitmap = Bitmap.createBitmap(resultBitmap,
                                                      cameraControl.isCameraFront() ? imgWidth - x - width : x,
                                                      y,
                                                      width,
                                                      height);
            if (resultBitmap != cropedBitmap) {
                resultBitmap.recycle();
            }
            resultBitmap = cropedBitmap;
        }

        // 创建输出文件
        try {
            // The file is created if missing and then overwritten. On an IOException the result
            // bitmap is not recycled and null is returned.
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Always JPEG at the stored quality, whatever the file's extension.
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return resultBitmap;
    }

    // 给图片加裁剪和倍率
    public Bitmap crop2(Bitmap bitmap, int imgOrientaion, int targetWidth, JSONArray cropOption, JSONArray cropPxOption) {
        Bitmap rotateBitmap = null;
        if (imgOrientaion != 0) { // 需要旋转图片
            Matrix matrix = new Matrix();
            matrix.postRotate(imgOrientaion); // 顺时针旋转
            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            if (bitmap != rotateBitmap) {
                bitmap.recycle();
            }
        } else {
            rotateBitmap = bitmap;
        }

        // 裁剪
        if (cropOption.size() == 4) {
            int imgWidth = rotateBitmap.getWidth();
            int imgHeight = rotateBitmap.getHeight();
            float cx = cropOption.getFloat(0);
            float cy = cropOption.getFloat(1);
            float cwidth = cropOption.getFloat(2);
            float cheight = cropOption.getFloat(3);
            // 检查范围
            if (cx > 100) cx = 100;
            if (cy > 100) cy = 100;
            if (cwidth > (100 - cx)) cwidth = 100 - cx;
            if (cheight > (100 - cy)) cheight = 100 - cy;

            // 前置摄像头需要镜像裁剪
            if (cameraControl.isCameraFront()) {
                cx = 100 - (cx + cwidth);
            }

            // 转换百分比到实际像素
            int x = Math.round(cx * (imgWidth / 100f));
            int y = Math.round(cy * (imgHeight / 100f));
            int pWidth = Math.round(cwidth * (imgWidth / 100f));
            int pHeight = Math.round(cheight * (imgHeight / 100f));

            // 创建裁剪后的Bitmap
            Bitmap cropedBitmap = Bitmap.createBitmap(rotateBitmap, x, y, pWidth, pHeight);
            if (rotateBitmap != cropedBitmap) {
                rotateBitmap.recycle();
            }
            rotateBitmap = cropedBitmap;
        } else if (cropPxOption.size() == 4) {
            int imgWidth = rotateBitmap.getWidth();
            int imgHeight = rotateBitmap.getHeight();
            int x = cropPxOption.getInteger(0);
            int y = cropPxOption.getInteger(1);
            int width = cropPxOption.getInteger(2);
            int height = cropPxOption.getInteger(3);

            Bitmap cropedBitmap = Bitmap.createBitmap(rotateBitmap,
                                                      cameraControl.isCameraFront() ? imgWidth - x - width : x,
                                                      y,
                                                      width,
                                                      height);
            if (rotateBitmap != cropedBitmap) {
                rotateBitmap.recycle();
            }
            rotateBitmap = cropedBitmap;
        }

        if (targetWidth == 0) targetWidth = rotateBitmap.getWidth();

        // 缩放
        if (targetWidth > 0) {
            int realWidth = rotateBitmap.getWidth();
            int realHeight = rotateBitmap.getHeight();

            float scale = (float)targetWidth / realWidth;

            Matrix matrix = new Matrix();
            matrix.postScale(cameraControl.isCameraFront() ? -scale : scale, scale);

            Bitmap resizedBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, realWidth, realHeight, matrix, true);
            if (rotateBitmap != resizedBitmap) {
                rotateBitmap.recycle();
            }
            rotateBitmap = resizedBitmap;
        }

        return rotateBitmap;
    }


    /**
     * onScaleBegin reads the maximum zoom and refuses the gesture when zoom is off or unsupported,
     * so onScale only runs during an accepted pinch.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // 检查缩放功能开关和相机支持状态
            if (!mZoomEnabled || !cameraControl.isZoomSupported() || mMaxZoom <= 0) {
                return false;
            }

            // 计算缩放增量
            float scaleFactor = detector.getScaleFactor();
            // For example, with a scale factor of 1.1 and mMaxZoom 30, the step is (0.1 × 5) × 30
            // = +15. The int cast truncates toward zero, so very small pinch steps add nothing.
            float scaleDelta = (scaleFactor - 1) * 5; // 乘以5调整灵敏度

            // 计算新缩放级别
            mCurrentZoom += (int) (scaleDelta * mMaxZoom);
            // Keeps the level within the range the camera reported.
            mCurrentZoom = Math.max(0,
                                    Math.min(mCurrentZoom,
                                             mMaxZoom));

            // 设置相机缩放
            cameraControl.setZoom(mCurrentZoom);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // 如果缩放功能关闭或相机不支持，不允许开始缩放
            if (!mZoomEnabled || !cameraControl.isZoomSupported()) {
                return false;
            }
            // 获取最大缩放级别
            mMaxZoom = cameraControl.getMaxZoom();
            // Returning false cancels the gesture, so onScale is not called for it.
            return mMaxZoom > 0;
        }
    }

    /**
     * Bound to the main looper whatever thread constructs the view.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
}
