/*
 * Runs a barcode scanner as a uni-app component. The outer class exposes JS methods for taking
 * photos, controlling the flash, starting the camera and clearing the last result, and it forwards
 * activity lifecycle calls to the nested CustomScanView. CustomScanView stacks a camera preview
 * under a scan-box overlay. Each frame is kept as the latest NV21 snapshot, throttled, cropped to
 * the box, rotated 90 degrees into a Bitmap and decoded with ScanUtil on a background thread. A
 * code is reported as onBarcode only after two consecutive identical decodes, then as
 * onBarcodeImage once a JPEG Base64 of the crop is ready. The decode lock and the repeat-tracking
 * fields are static, so every scan view in the process shares them.
 */
package com.vellefen.ylplugin_scancode;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host view is a CustomScanView created in initComponentHostView; JS methods and lifecycle
 * hooks delegate to it, and its scan events come back here to be sent out through fireEvent.
 */
public class HmsScanView extends UniComponent<HmsScanView.CustomScanView> {

    private static final String TAG = "HmsScanViewComponent";

    // 扫码状态：解码锁、上次结果、连续相同次数、已确认的上次结果
    private static volatile boolean isDecoding;
    /**
     * Text of the most recent non-null decode. The next decode compares against it to count
     * repeats, and a decode with null text sets it back to null.
     */
    private static volatile String lastScanText;
    /**
     * Number of consecutive decodes that returned lastScanText. Reaching 2 fires the barcode
     * events.
     */
    private static volatile int sameCount;
    /**
     * Set to the text on its second consecutive read. Later decodes of that same text return
     * early, so a code is reported once until another code is confirmed or resetLastBarcode runs.
     * It starts non-null so the equals call in decodeFrameAsync never meets null.
     */
    private static volatile String lastStandardScanText = "";

    private boolean isOpenFlash = false;

    /**
     * Both constructors only pass through to UniComponent. The host view is not built until the
     * framework calls initComponentHostView.
     */
    public HmsScanView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
        Log.d(TAG, "constructor called");
    }

    /**
     * Stays null until initComponentHostView runs, which is why each JS method checks it before
     * delegating.
     */
    private CustomScanView customScanView;
    // 全局注册表：key 为 ref，value 为 CustomScanView 实例
    private static final Map<String, CustomScanView> scanViewRegistry = new HashMap<>();

    public HmsScanView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /** 按 ref 查找实例 */
    public static CustomScanView getScanViewByRef(String ref) {
        // Returns null when no view is registered under that ref, including after its activity was
        // destroyed.
        return scanViewRegistry.get(ref);
    }

    /**
     * 将 Bitmap 转换为 Base64 字符串
     * @param bitmap 要转换的 Bitmap
     * @return Base64 字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Lossless PNG with no size limit, so the string can be much larger than the one from
        // bitmapToBase64Compressed. A null bitmap gives null.
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 压缩为 PNG 格式，质量 100
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] imageBytes = outputStream.toByteArray();

        // NO_WRAP 避免换行符
        return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }
    /**
     * 压缩 Bitmap 到 100KB 以内并转换为 Base64 字符串
     * @param bitmap 要转换的 Bitmap
     * @return Base64 字符串，失败返回 null
     */
    public static String bitmapToBase64Compressed(Bitmap bitmap) {
        // Steps JPEG quality down first and only shrinks pixel size if quality alone cannot meet
        // the target. The result can still exceed 100 KB, because both loops stop at a quality
        // floor.
        if (bitmap == null) {
            return null;
        }

        final int TARGET_SIZE = 100 * 1024; // 100KB

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // 1. 初始质量
            int quality = 85;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

            // 2. 循环减低质量
            while (outputStream.size() > TARGET_SIZE && quality > 10) {
                outputStream.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            }

            // 3. 如果仍然大，缩小尺寸
            if (outputStream.size() > TARGET_SIZE) {
                // Scales each side by the square root of target over current size so the pixel
                // area shrinks by about that ratio. For example, a 400 KB output gives ratio 0.5,
                // so 1000x800 becomes 500x400.
                double ratio = Math.sqrt((double) TARGET_SIZE / outputStream.size());
                int newWidth = (int) (bitmap.getWidth() * ratio);
                int newHeight = (int) (bitmap.getHeight() * ratio);

                if (newWidth > 0 && newHeight > 0) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    outputStream.reset();
                    // Encoding of the smaller bitmap restarts at quality 80 and steps down to 10
                    // at the lowest.
                    quality = 80;
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

                    while (outputStream.size() > TARGET_SIZE && quality > 10) {
                        outputStream.reset();
                        quality -= 10;
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    }
                    // Only the scaled copy is recycled. The input bitmap stays owned by the
                    // caller, and decodeFrameAsync recycles it after this returns.
                    scaledBitmap.recycle();
                }
            }

            // 4. 转换为 Base64
            byte[] imageBytes = outputStream.toByteArray();
            outputStream.close();

            // The logged quality is the one used for the final encoding, the scaled bitmap's if
            // scaling happened.
            Log.d(TAG, "Bitmap compressed to Base64: " + imageBytes.length + " bytes, quality: " + quality);
            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            Log.e(TAG, "Error compressing bitmap to base64", e);
            return null;
        }
    }


    /**
     * Runs off the UI thread. The result arrives later as a photoResult event, not as a return
     * value.
     */
    @UniJSMethod(uiThread = false)
    public void takePhoto(JSONObject options) {
        Log.d(TAG, "takePhoto called, options: " + options);
        // Without a host view, a failed photoResult is fired at once, so JS always receives
        // exactly one event per call.
        if (customScanView == null) {
            Log.e(TAG, "takePhoto: customScanView is null");
            Map<String, Object> failResult = new HashMap<>();
            // Every option key is echoed into the detail first, so "success", "data" and "error"
            // overwrite any option of the same name.
            if (options != null) for (String k : options.keySet()) failResult.put(k, options.get(k));
            failResult.put("success", false);
            failResult.put("error", "customScanView is null");
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("detail", failResult);
            fireEvent("photoResult", eventData);
            return;
        }
        // Any value other than "base64", or no value at all, makes CustomScanView save a file and
        // return its path or URI.
        final String returnType = (options != null && options.containsKey("returnType")) ? options.getString("returnType") : "path";
        Log.d(TAG, "takePhoto: returnType = " + returnType);

        // CustomScanView calls one of these methods either directly when no frame exists yet, or
        // posted to the view's UI thread after the background save.
        customScanView.takePhoto(returnType, new SaveCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "takePhoto onSuccess, data length: " + (result != null ? result.length() : 0));
                Map<String, Object> successResult = new HashMap<>();
                if (options != null) for (String k : options.keySet()) successResult.put(k, options.get(k));
                successResult.put("success", true);
                successResult.put("data", result != null ? result : "");
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("detail", successResult);
                fireEvent("photoResult", eventData);
                Log.d(TAG, "takePhoto photoResult event fired successfully");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "takePhoto onError: " + error);
                Map<String, Object> failResult = new HashMap<>();
                if (options != null) for (String k : options.keySet()) failResult.put(k, options.get(k));
                failResult.put("success", false);
                failResult.put("error", error != null ? error : "");
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("detail", failResult);
                fireEvent("photoResult", eventData);
                Log.d(TAG, "takePhoto error photoResult event fired");
            }
        });
    }

    // 清空上次扫描结果缓存 JS 调用
    @UniJSMethod(uiThread = true)
    public void resetLastBarcode() {
        // Only the confirmed text is cleared; lastScanText and sameCount keep their values. So if
        // the code in front of the camera was the last one read, its next single decode makes
        // sameCount 3 and it is reported again straight away.
        lastStandardScanText = "";
    }

    // 控制闪光灯
    @UniJSMethod(uiThread = true)
    public void setFlash(JSONObject options) {
        // A missing options object or a missing "on" key means off, not a toggle.
        if (customScanView == null) return;
        boolean on = false;
        if (options != null && options.containsKey("on")) {
            on = options.getBoolean("on");
        }
        customScanView.toggleFlash(on);
    }

    // 切换闪光灯状态
    @UniJSMethod(uiThread = true)
    public void toggleFlash(JSONObject options) {
        // With an "on" key this behaves like setFlash; without one it flips the camera's current
        // flash state.
        if (customScanView == null) return;

        // 如果传了 on 参数，按 on 的值设置
        if (options != null && options.containsKey("on")) {
            boolean on = options.getBoolean("on");
            customScanView.toggleFlash(on);
        } else {
            // 没有传参数，直接切换当前状态
            customScanView.toggleFlashState();
        }
    }

    @UniJSMethod(uiThread = true)
    public void startCamera() {
        // Lets JS start the preview after it has obtained the camera permission, since init only
        // starts the camera when the permission is already held.
        Log.d(TAG, "startCamera() called from JS");
        if (customScanView != null) {
            customScanView.onPermissionGranted();
        }
    }
    @Override
    protected CustomScanView initComponentHostView(Context context) {
        // Assigned before registration and before the listener is set, so JS methods and
        // getScanViewByRef see the same instance.
        customScanView = new CustomScanView(context);
        // 注册到全局表
        String refStr = getRef();
        if (refStr != null && !refStr.isEmpty()) {
            scanViewRegistry.put(refStr, customScanView);
            Log.d(TAG, "Registered scanView with ref: " + refStr);
        }
        // Scan events posted by CustomScanView ("onBarcode" and "onBarcodeImage") are forwarded
        // unchanged through fireEvent. A null event name is dropped.
        customScanView.setOnScanResultListener((eventName, data) -> {
            if (eventName == null) return;
            fireEvent(eventName, data);
        });
        return customScanView;
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // The component's own resume runs first; the host view's resume hook is currently empty.
        if (customScanView != null) customScanView.onHostResume();
    }

    @Override
    public void onActivityPause() {
        // The view is notified before the component's own pause handling runs.
        if (customScanView != null) customScanView.onHostPause();
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // 从注册表移除
        String refStr = getRef();
        if (refStr != null && !refStr.isEmpty()) {
            scanViewRegistry.remove(refStr);
            Log.d(TAG, "Unregistered scanView with ref: " + refStr);
        }
        if (customScanView != null) customScanView.onHostDestroy();
        super.onActivityDestroy();
    }

    /**
     * CustomScanView:
     * - CameraPreviewView（相机预览）
     * - ScanBoxView（绘制）
     * - 每帧扫码逻辑 + 连续 2 次相同结果确认
     */
    public static class CustomScanView extends FrameLayout {

        /**
         * Delivers NV21 frames with their width and height through setOnFrameListener and handles
         * camera start, stop and flash.
         */
        private CameraPreviewView cameraView;
        /**
         * Drawn above the preview; its getBoxRect, in view coordinates, decides which part of each
         * frame is decoded.
         */
        private ScanBoxView scanBoxView;

        /**
         * Receives an event name and a map whose "detail" entry holds "barcode" and "base64";
         * calls always arrive via post on the UI thread.
         */
        public interface OnScanResultListener { void onScanResult(String eventName, Map data); }
        private OnScanResultListener scanResultListener;



        // Huawei analyzer options
        private HmsScanAnalyzerOptions analyzerOptions;


        // 每帧解码控制
        private static final long DECODE_INTERVAL_MS = 10; // 限制解码频率，防止卡顿
        /**
         * Time of the last frame sent to decoding. Frames within DECODE_INTERVAL_MS of it are only
         * stored, not decoded.
         */
        private long lastDecodeTime = 0;
        /**
         * Replaced with a fresh copy on every frame and read only by takePhoto. photoWidth and
         * photoHeight describe this same frame in sensor orientation.
         */
        private byte[] lastData; // 最新帧 NV21 数据
        private int photoWidth;  // 最新帧宽
        private int photoHeight; // 最新帧高

        public CustomScanView(Context context) {
            super(context);
            init(context);
        }

        public CustomScanView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        /**
         * The preview is added first and the box second, so the box draws on top. The frame
         * listener is installed before the camera may be started, so no frame is missed.
         */
        private void init(Context context) {


            // 相机预览层
            cameraView = new CameraPreviewView(context);
            // Both layers fill the whole view; cropNV21ToBitmap maps the box by scaling the full
            // view onto the rotated frame.
            addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // 扫描框层（覆盖）
            scanBoxView = new ScanBoxView(context);
            // The scan box overlay is added second so it covers the camera preview.
            addView(scanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // 配置解码选项，设置支持的码类型
            analyzerOptions = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(
                            HmsScan.CODE128_SCAN_TYPE |
                                    HmsScan.EAN13_SCAN_TYPE |
                                    HmsScan.EAN8_SCAN_TYPE |
                                    HmsScan.UPCCODE_A_SCAN_TYPE |
                                    HmsScan.UPCCODE_E_SCAN_TYPE |
                                    HmsScan.CODE39_SCAN_TYPE |
                                    HmsScan.ITF14_SCAN_TYPE |
                                    HmsScan.CODABAR_SCAN_TYPE
                    ).setPhotoMode(true).create();

            // 相机帧回调：保存帧数据并触发解码（带节流）
            cameraView.setOnFrameListener((data, w, h) -> {

                // A private copy is kept so takePhoto can use the latest frame after this callback
                // returns.
                lastData = Arrays.copyOf(data, data.length);
                photoWidth = w;
                photoHeight = h;

                // Throttle check: if the gap since the last decode is under 10 ms, the frame only
                // refreshes the snapshot.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastDecodeTime < DECODE_INTERVAL_MS) {
                    return;
                }
                lastDecodeTime = currentTime;
                // The callback's own buffer is passed, not the copy. decodeFrameAsync turns it
                // into a Bitmap on this thread before starting its worker.
                decodeFrameAsync(data, w, h);
            });

            // 检查相机权限
            checkPermissionAndStartCamera();
        }

        // 检查相机权限
        private void checkPermissionAndStartCamera() {
            // Without the permission nothing starts here, and the preview stays idle until JS
            // calls startCamera.
            if (hasCameraPermission()) {
                // 已有权限，直接启动相机
                Log.d(TAG, "Camera permission granted, starting camera");
                cameraView.startCamera();
            } else {
                // 没有权限，需要等待权限回调
                Log.d(TAG, "Camera permission not granted, waiting for permission");
                // 权限会在 onPermissionGranted 中处理
            }
        }

        // 检查相机权限
        private boolean hasCameraPermission() {
            return ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        // 权限授予后启动相机
        public void onPermissionGranted() {
            Log.d(TAG, "onPermissionGranted() called");
            // Starts the camera without re-checking the permission.
            if (cameraView != null) cameraView.startCamera();
        }

        // ======== JS 可调用接口：拍照并保存 ========
        public void takePhoto( String returnType,SaveCallback cb) {
            // Fails at once until the preview has delivered at least one frame.
            if (cameraView == null || lastData == null) {
                if (cb != null) cb.onError("no frame or cameraView null");
                return;
            }
            // Snapshot taken on the calling thread, so frames arriving during the conversion do
            // not affect the photo.
            final byte[] frame = Arrays.copyOf(lastData, lastData.length);
            // Conversion and saving run on a new thread because both JPEG encoding and file
            // writing are slow.
            new Thread(() -> {
                String result = null;
                if ("base64".equals(returnType)) {
                    result = nv21ToBase64Optimized(frame , photoWidth, photoHeight);
                } else {
                    // 默认返回路径
                    result = nv21ToBitmapAndSave(frame, photoWidth, photoHeight, getContext());
                }
                // A null result from either converter becomes the single error message "save
                // failed".
                if (result != null) {
                    String finalResult = result;
                    post(() -> { if (cb != null) cb.onSuccess(finalResult); });
                } else {
                    post(() -> { if (cb != null) cb.onError("save failed"); });
                }
            }).start();
        }

        // UI 层代理方法：JS 调用
        public void toggleFlash(boolean on) {
            // Delegates to the preview; does nothing before the camera view exists.
            if (cameraView != null) {
                cameraView.toggleFlash(on);
            }
        }

        // 切换闪光灯状态
        public void toggleFlashState() {
            // Flips whatever flash state the preview currently holds.
            if (cameraView != null) {
                cameraView.toggleFlashState();
            }
        }

        /**
         * Only one listener is kept; a later call replaces the earlier one.
         */
        public void setOnScanResultListener(OnScanResultListener l) { this.scanResultListener = l; }

        // ========== 扫码逻辑：对每一帧做裁剪、转 bitmap、解码，并要求连续 2 次结果相同 ==========
        private void decodeFrameAsync( byte[] data, int w, int h) {
            // The static lock is checked and then set, and a frame arriving while a decode runs is
            // dropped rather than queued. Each early return below clears the lock again.
            if (isDecoding) return;  // 正在解码，直接跳过
            isDecoding = true;
            // 拿到扫码框区域（view 坐标）
            Rect box = scanBoxView.getBoxRect();
            // Returns early when the scan box has no area, which can happen before it has been
            // laid out.
            if (box == null || box.width() <= 0 || box.height() <= 0) {
                isDecoding = false;
                return;
            }

            // View size is needed to scale the box from view pixels to frame pixels; zero means
            // the view is not laid out yet.
            final int viewW = getWidth();
            final int viewH = getHeight();
            if (viewW == 0 || viewH == 0) {
                isDecoding = false;
                return;
            }
            // 把 NV21 裁剪并转换为 Bitmap
            Bitmap croppedBitmap = cropNV21ToBitmap(data, w, h,
                    box, viewW, viewH);
            // A null bitmap means the crop was empty or every conversion path failed.
            if (croppedBitmap == null) {
                isDecoding = false;
                return;
            }

            // 执行扫码（在后台线程）
            new Thread(() -> {
                // Everything from here runs on the worker thread, and the finally block below
                // always clears the decode lock.
                try{

                    // Only the barcode types set in init are searched for. The call returns an
                    // array, and only its first entry is used.
                    HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(getContext(), croppedBitmap, analyzerOptions);
                    if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null) {
                        // Kept at zero, so both log lines always show 0 ms.
                        long duration = 0; // 耗时未统计
                        String currentText = hmsScans[0].getOriginalValue();
                        String scanText = "扫描结果1: " +currentText+"\n耗时: " + duration + " ms";
                        Log.d("scanResult", scanText);

                        // 已确认过的条码不再重复上报
                        if (lastStandardScanText.equals(currentText)) {
                            // Returning inside try still runs the finally block, so the lock is
                            // released for the next frame.
                            return;
                        }
                        // 处理连续相同识别
                        if (currentText != null) {
                            // Trace: the first read of A finds lastScanText different, so
                            // sameCount becomes 1. The second read of A makes sameCount 2, marks A
                            // as confirmed and fires. A third read of A returns at the confirmed
                            // check above.
                            if (currentText.equals(lastScanText)) {
                                sameCount++;
                                // Marks the text as confirmed on its second consecutive read, so
                                // every later decode of it returns early.
                                lastStandardScanText = currentText;
                            } else {
                                // A different code restarts the streak at 1 instead of 0, because
                                // this read already counts.
                                sameCount = 1;
                            }
                            // Updated on every non-null decode, so the next frame compares against
                            // this one.
                            lastScanText = currentText;

                            // Two matching reads in a row are required before anything is
                            // reported.
                            if (sameCount >= 2) {
                                Map<String, Object> eventData = new HashMap<>();
                                Map<String, Object> detail = new HashMap<>();
                                detail.put("barcode", currentText);
                                detail.put("base64", "");
                                eventData.put("detail", detail);
                                if (scanResultListener != null) {
                                    // The barcode goes out at once with an empty base64, so JS
                                    // does not wait for image compression.
                                    post(() -> scanResultListener.onScanResult("onBarcode", eventData));
                                }
                                String confirmedText = "扫描结果: " +currentText+"\n耗时: " + duration + " ms";
                                Log.d("scanResult", confirmedText);
                                // Compression runs on yet another thread. The decode thread's
                                // finally block has already released the lock, so new frames can
                                // be decoded meanwhile. The cropped bitmap is recycled only after
                                // compressing.
                                new Thread(() -> {
                                    String base64 = bitmapToBase64Compressed(croppedBitmap);
                                    croppedBitmap.recycle();
                                    // If compression fails, no onBarcodeImage event is sent, and
                                    // JS keeps only the earlier onBarcode.
                                    if (base64 != null && !base64.isEmpty()) {
                                        // 添加 data:image/jpeg 前缀
                                        String fullBase64 = "data:image/jpeg;base64," + base64;

                                        // 返回带 base64 的事件
                                        Map<String, Object> eventDataWithImage = new HashMap<>();
                                        Map<String, Object> detailWithImage = new HashMap<>();
                                        detailWithImage.put("barcode", currentText);
                                        detailWithImage.put("base64", fullBase64);
                                        eventDataWithImage.put("detail", detailWithImage);
                                        if (scanResultListener != null) {
                                            post(() -> scanResultListener.onScanResult("onBarcodeImage", eventDataWithImage));
                                        }
                                    }
                                }).start();
                            }else {Log.d("scanResult", "第一次扫描结果: " +currentText+"\n耗时: " + duration + " ms"); }
                        } else {
                            // Decode with null text: the streak is reset so no earlier text can
                            // combine with the next read.
                            lastScanText = null;
                            sameCount = 0;
                        }

                    }
                } catch (IllegalArgumentException e) {
                    // 捕获特定的非法参数异常
                    e.printStackTrace();
                } finally {
                    // 确保在任何情况下都释放锁
                    isDecoding = false;
                }
            }).start();
        }


        // NV21 转 Bitmap 并旋转 90 度
        public static Bitmap nv21ToBitmap(byte[] nv21, int w, int h) {
            // Goes through a JPEG round trip at quality 90 to get a decodable Bitmap, then rotates
            // 90 degrees clockwise. A 1280x720 frame therefore comes back as 720x1280.
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 90, os);
            byte[] jpegData = os.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            if (bmp == null) return null;
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // The filter flag smooths the rotated copy. The unrotated bitmap is recycled right
            // after, and the caller owns the returned one.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();
            return rotatedBitmap;
        }

        /**
         * Same conversion as nv21ToBitmap, followed by compressBitmapTo100KB, which may only
         * shrink the pixel size.
         */
        public static Bitmap nv21ToCompareBitmap(byte[] nv21, int w, int h) {
            // 1. NV21 转 Bitmap
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 90, os);
            byte[] jpegData = os.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            if (bmp == null) return null;
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();

            // 2. 压缩 Bitmap 到 100KB
            Bitmap compressedBitmap = compressBitmapTo100KB(rotatedBitmap);
            // compressBitmapTo100KB returns either its input or a new scaled copy. The rotated
            // bitmap is recycled only in the second case, so the returned bitmap stays valid.
            if (compressedBitmap != rotatedBitmap) {
                rotatedBitmap.recycle();
            }
            return compressedBitmap;
        }

        /**
         * 将 NV21 格式图像数据转换为 Base64 字符串（自动压缩到 100KB 以内和处理旋转）
         * @param data NV21 格式原始字节数据
         * @param width 图像原始宽度（未旋转）
         * @param height 图像原始高度（未旋转）
         * @return Base64 字符串，失败返回 null
         */
        public static String nv21ToBase64Optimized(byte[] data, int width, int height) {
            // Null data or a non-positive size gives null, as does any exception further down.
            if (data == null || width <= 0 || height <= 0) {
                return null;
            }

            final int TARGET_SIZE = 100 * 1024; // 100KB

            try {
                // 1. 旋转图像数据
                byte[] rotatedData = rotateNV2190(data, width, height);

                // 2. 处理旋转后的尺寸
                int newWidth = height;
                // The width and height swap with the rotation, so a 640x480 frame is encoded as
                // 480x640.
                int newHeight = width;

                // 3. 压缩为 JPEG
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                YuvImage yuvImage = null;
                byte[] result = null;
                // Starting quality for the JPEG loop below.
                int quality = 85;

                // 4. 压缩到指定大小
                for (int i = 0; i < 8; i++) {
                    // Eight tries at 85, 75, and so on down to 15, stopping at the first that
                    // fits. After eight misses, quality has already been lowered to 5, which is
                    // the value the log line then shows.
                    stream.reset();
                    // A new YuvImage is built on each pass; the rotated data stays the same.
                    yuvImage = new YuvImage(rotatedData, ImageFormat.NV21, newWidth, newHeight, null);
                    yuvImage.compressToJpeg(new Rect(0, 0, newWidth, newHeight), quality, stream);
                    result = stream.toByteArray();

                    // Keeps the first encoding at or under 100 KB.
                    if (result.length <= TARGET_SIZE) {
                        break;
                    }
                    // Lower the quality by 10 for the next try.
                    quality -= 10;
                }

                // 5. 如果仍然大，缩小尺寸
                if (result != null && result.length > TARGET_SIZE) {
                    // As in bitmapToBase64Compressed, the square root of the size ratio scales
                    // both sides. The smallest JPEG is decoded back to a Bitmap to be resized.
                    double ratio = Math.sqrt((double) TARGET_SIZE / result.length);
                    int targetWidth = (int) (newWidth * ratio);
                    int targetHeight = (int) (newHeight * ratio);

                    if (targetWidth > 0 && targetHeight > 0) {
                        // 先解码原结果
                        Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                        // If the JPEG cannot be decoded, the oversized result is returned as is.
                        if (bitmap != null) {
                            // 缩放
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                            bitmap.recycle();

                            // 重新压缩
                            stream.reset();
                            // The scaled image is re-encoded from 80 down to 10 at the lowest.
                            quality = 80;
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

                            // 继续压缩直到满足要求
                            while (stream.size() > TARGET_SIZE && quality > 10) {
                                stream.reset();
                                quality -= 10;
                                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                            }

                            // Replaces the oversized JPEG with the scaled one, which can still
                            // exceed the target once quality reaches 10.
                            result = stream.toByteArray();
                            scaledBitmap.recycle();
                        }
                    }
                }

                // Closing a ByteArrayOutputStream has no effect, so result stays usable.
                stream.close();

                // 6. 转换为 Base64
                if (result != null) {
                    // NO_WRAP keeps the Base64 on one line.
                    String base64 = Base64.encodeToString(result, Base64.NO_WRAP);
                    Log.d(TAG, "NV21 to Base64 optimized: " + result.length + " bytes, quality: " + quality);
                    // Unlike bitmapToBase64Compressed, the data URI prefix is added here, so
                    // takePhoto returns a ready-to-use image string.
                    return "data:image/jpeg;base64," + base64;
                }

            } catch (Exception e) {
                // Errors are logged and the method falls through to return null.
                Log.e(TAG, "Error in nv21ToBase64Optimized", e);
            }

            return null;
        }
        /**
         * 压缩 Bitmap 到 100KB 以内
         */
        private static Bitmap compressBitmapTo100KB(Bitmap bitmap) {
            // The encoded bytes are only measured and then dropped. The Bitmap that comes back is
            // either the input or a scaled copy, so only its pixel size changes.
            if (bitmap == null) return null;

            final int TARGET_SIZE = 100 * 1024; // 100KB

            try {
                // 1. 首先尝试降低质量
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Quality steps from 90 down to 10 at the lowest before scaling is considered.
                int quality = 90;

                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

                // 2. 如果还是大，继续降低质量
                while (outputStream.size() > TARGET_SIZE && quality > 10) {
                    outputStream.reset();
                    quality -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                }

                // 3. 如果仍然太大，缩小尺寸
                if (outputStream.size() > TARGET_SIZE) {
                    // 计算缩放比例
                    double ratio = Math.sqrt((double) TARGET_SIZE / outputStream.size());
                    // Same square-root scaling as in bitmapToBase64Compressed, applied to the
                    // input's dimensions.
                    int newWidth = (int) (bitmap.getWidth() * ratio);
                    int newHeight = (int) (bitmap.getHeight() * ratio);

                    if (newWidth > 0 && newHeight > 0) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                        // 重新压缩缩放后的图片
                        outputStream.reset();
                        // Re-encoding after scaling starts at 85 and can go as low as 5.
                        quality = 85; // 重置质量
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

                        // 继续优化质量
                        while (outputStream.size() > TARGET_SIZE && quality > 10) {
                            outputStream.reset();
                            quality -= 10;
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                        }

                        // The scaled copy becomes the return value. The input is not recycled
                        // here; nv21ToCompareBitmap does that.
                        bitmap = scaledBitmap;
                    }
                }

                outputStream.close();

                // size() still works after close on a ByteArrayOutputStream and reports the last
                // encoding.
                Log.d(TAG, "Bitmap compressed to: " + outputStream.size() + " bytes, quality: " + quality);

            } catch (Exception e) {
                // On failure the latest bitmap reference is still returned rather than null.
                Log.e(TAG, "Error compressing bitmap", e);
            }

            return bitmap;
        }

        /**
         * Returns a content URI string on Android 10 and later and an absolute file path on older
         * versions. Null means any step failed.
         */
        private String nv21ToBitmapAndSave( byte[] nv21, int w, int h, Context ctx) {
            // Null frame data or a null context returns null before any work is done.
            if (nv21 == null || ctx == null) return null;
            try {
                YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // compressToJpeg returns false on failure, which is treated as a failed save.
                boolean ok = yuvImage.compressToJpeg(new Rect(0, 0, w, h), 90, os);
                if (!ok) {
                    os.close();
                    return null;
                }
                byte[] jpegData = os.toByteArray();
                os.close();

                // Decoding the JPEG back to a Bitmap is needed so it can be rotated before saving.
                Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                if (bmp == null) return null;
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                // Each failure path below recycles the bitmaps it created before returning null.
                if (rotatedBitmap == null) {
                    bmp.recycle();
                    return null;
                }
                bmp.recycle();
                String saved = null;
                // The name comes from the current time in milliseconds, so two saves in the same
                // millisecond get the same name.
                String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";

                // From Android 10 on, the file is written through MediaStore into a subfolder of
                // the shared Documents directory, without direct file access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/demouser");
                    // insert returns null when the provider refuses the row, which ends the save.
                    Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                    if (uri == null) {
                        rotatedBitmap.recycle();
                        return null;
                    }
                    // try-with-resources closes the stream even when compress throws.
                    try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                        if (outputStream == null) {
                            rotatedBitmap.recycle();
                            return null;
                        }
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        // The saved location is returned as the URI string, not a file path.
                        saved = uri.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                        rotatedBitmap.recycle();
                        return null;
                    }
                } else {
                    // getExternalFilesDir returns null when shared storage is unavailable. In that
                    // case the public Documents directory is used instead.
                    File baseDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    if (baseDir == null) {
                        baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    }
                    File folder = new File(baseDir, "demouser");
                    // The subfolder is created on first use; the result of mkdirs is not checked.
                    if (!folder.exists()) folder.mkdirs();
                    File imgFile = new File(folder, fileName);
                    try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        saved = imgFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        rotatedBitmap.recycle();
                        return null;
                    }
                }
                // The rotated bitmap is recycled on success too; only the location string leaves
                // this method.
                rotatedBitmap.recycle();
                return saved;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // ======== 裁剪 NV21 并旋转生成用于解码的 Bitmap =========

        /**
         * 裁剪 NV21 图像并转换为 Bitmap（带旋转）
         * @param nv21 原始 NV21 格式数据
         * @param w 原始宽度（未旋转）
         * @param h 原始高度（未旋转）
         * @param box 扫码框在 view 中的位置
         * @param viewW View 宽度
         * @param viewH View 高度
         */
        private Bitmap cropNV21ToBitmap( byte[] nv21, int w, int h,
                                        Rect box, int viewW, int viewH) {
            // 计算缩放比例（根据扫码框在 view 中的位置缩放到原始图像坐标）
            // 注意：由于图像旋转90度，需要交换宽高计算
            float scaleX = (float) h / viewW;  // 旋转后 x 方向对应原始高度
            // Example: a 1280x720 frame (w=1280, h=720) in a 1080x1920 view gives scaleX =
            // 720/1080 and scaleY = 1280/1920, both about 0.667. A box of (240,660,840,1260) then
            // maps to (160,440,560,840) in rotated-frame coordinates.
            float scaleY = (float) w / viewH;  // 旋转后 y 方向对应原始宽度

            // Any exception during the mapping or conversion is caught and turns into null.
            try {
                // 计算裁剪区域在原始 NV21 中的坐标
                Rect cropRect = new Rect(
                        (int) (box.left * scaleX),
                        (int) (box.top * scaleY),
                        (int) (box.right * scaleX),
                        (int) (box.bottom * scaleY)
                );

                // 确保裁剪区域在图像范围内
                int cropLeft = Math.max(0, cropRect.left);
                // Clamps the box to the rotated frame, whose width is h and height is w.
                int cropTop = Math.max(0, cropRect.top);
                // The right edge is limited by the rotated width, which is the original frame
                // height h.
                int cropRight = Math.min(h, cropRect.right);    // 注意：由于旋转，使用原始高度
                // The bottom edge is limited by the rotated height, which is the original frame
                // width w.
                int cropBottom = Math.min(w, cropRect.bottom);  // 注意：由于旋转，使用原始宽度

                // After clamping, a box lying wholly outside the frame gives a zero or negative
                // size.
                int cropWidth = cropRight - cropLeft;
                int cropHeight = cropBottom - cropTop;

                // Returns null so decodeFrameAsync releases its lock and skips the frame.
                if (cropWidth <= 0 || cropHeight <= 0) {
                    return null;
                }

                // 直接裁剪并旋转 NV21 数据
                return rotateAndCropNV21ToBitmap(nv21, w, h, cropLeft, cropTop, cropWidth, cropHeight);

            } catch (Exception e) {
                // Any failure here only skips this frame's decode.
                Log.e("CropNV21", "裁剪失败", e);
                return null;
            }
        }

        /**
         * 直接对 NV21 数据进行旋转和裁剪
         */
        private Bitmap rotateAndCropNV21ToBitmap( byte[] nv21, int w, int h,
                                                  int cropLeft, int cropTop, int cropWidth, int cropHeight) {
            // Any exception from the RenderScript path moves on to the YuvImage path. That path in
            // turn falls back to nv21ToBitmapAndCrop.
            try {
                // 方案1：使用 RenderScript
                return rotateAndCropNV21WithRenderScript(nv21, w, h, cropLeft, cropTop, cropWidth, cropHeight);

            } catch (Exception e) {
                Log.w("RenderScript", "RenderScript失败，使用传统方法", e);

                // 方案2：传统方法（兼容性好）
                return rotateAndCropNV21Traditional(nv21, w, h, cropLeft, cropTop, cropWidth, cropHeight);
            }
        }

        /**
         * 使用 RenderScript 进行 NV21 处理（高性能）
         */
        private Bitmap rotateAndCropNV21WithRenderScript( byte[] nv21, int w, int h,
                                                          int cropLeft, int cropTop, int cropWidth, int cropHeight) {
            // A RenderScript context is created and destroyed on every call, so nothing is kept
            // between frames.
            RenderScript rs = RenderScript.create(getContext());

            // 创建 YUV 转 RGBA 脚本
            ScriptIntrinsicYuvToRGB yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

            // 创建输入 Allocation（原始 NV21）
            Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs))
                    .setX(w)
                    .setY(h)
                    .setYuvFormat(ImageFormat.NV21);
            // The input Allocation is typed as NV21 at the frame's original size, so the whole
            // frame is copied in.
            Allocation yuvIn = Allocation.createTyped(rs, yuvType.create());
            yuvIn.copyFrom(nv21);

            // 创建输出 Allocation（整帧 RGBA）
            Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs))
                    .setX(w)
                    .setY(h);
            // The output holds the whole frame as RGBA at the original width and height.
            Allocation rgbaOut = Allocation.createTyped(rs, rgbaType.create());

            // 转换 YUV 到 RGBA
            yuvToRgb.setInput(yuvIn);
            // Converts every pixel of the frame; cropping happens later on the Bitmap.
            yuvToRgb.forEach(rgbaOut);

            // 从 RenderScript 输出创建 Bitmap
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The RGBA output is copied into a full-size, unrotated Bitmap.
            rgbaOut.copyTo(bitmap);

            // 裁出扫码框在原始帧中的区域（旋转后坐标换回原始坐标），再旋转 90度
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // The crop is given in rotated coordinates, where rotated x = h-1-origY and rotated y
            // = origX. So the source rectangle starts at x=cropTop, y=h-cropLeft-cropWidth and is
            // cropHeight wide by cropWidth tall. With h=720 and crop (160,440,400x400), the source
            // starts at (440,160). Rotating it gives a cropWidth x cropHeight result.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, cropTop, h - cropLeft - cropWidth, cropHeight, cropWidth, matrix, true);
            // The full-frame bitmap is freed once the rotated crop exists.
            bitmap.recycle();

            // 清理资源
            yuvIn.destroy();
            // The Allocations, the script and the context are all destroyed before returning.
            rgbaOut.destroy();
            yuvToRgb.destroy();
            rs.destroy();

            // The caller owns the returned crop; decodeFrameAsync recycles it after compression.
            return rotatedBitmap;
        }

        /**
         * 传统方法（兼容性好）
         */
        private Bitmap rotateAndCropNV21Traditional( byte[] nv21, int w, int h,
                                                     int cropLeft, int cropTop, int cropWidth, int cropHeight) {
            // Rotates the whole frame with rotateNV2190, then lets YuvImage crop and encode in one
            // step.
            try {
                // 1. 首先将数据旋转90度
                byte[] rotatedNV21 = rotateNV2190(nv21, w, h);

                // 2. 裁剪区域本就是旋转后（显示方向）的坐标，直接使用
                int rotatedCropLeft = Math.max(0, cropLeft);
                // Only the lower bounds are clamped here; cropNV21ToBitmap has already clamped the
                // right and bottom edges.
                int rotatedCropTop = Math.max(0, cropTop);

                // 3. 使用 YuvImage 直接裁剪旋转后的数据
                // 注意：旋转后图像宽度变为 h，高度变为 w
                YuvImage yuvImage = new YuvImage(
                        rotatedNV21,
                        ImageFormat.NV21,
                        h,  // 旋转后宽度为原高度
                        w,  // 旋转后高度为原宽度
                        null
                );

                // Holds the JPEG of the cropped region.
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // 直接裁剪，不用先转 Bitmap
                Rect cropRect = new Rect(
                        rotatedCropLeft,
                        rotatedCropTop,
                        rotatedCropLeft + cropWidth,
                        rotatedCropTop + cropHeight
                );

                // YuvImage encodes only the rectangle given, at quality 80.
                yuvImage.compressToJpeg(cropRect, 80, out);

                // The cropped JPEG is decoded back into a Bitmap for the scanner.
                byte[] imageBytes = out.toByteArray();
                // Returns null if the JPEG cannot be decoded.
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            } catch (Exception e) {
                // Any exception moves on to the slowest path, which converts the full frame first.
                Log.e("TraditionalCrop", "传统方法失败", e);

                // 方案3：最传统的方法（先 Bitmap 后裁剪）
                return nv21ToBitmapAndCrop(nv21, w, h, cropLeft, cropTop, cropWidth, cropHeight);
            }
        }

        /**
         * NV21 数据旋转 90 度（顺时针）
         */
        private static byte[] rotateNV2190(byte[] data, int width, int height) {
            // The output buffer has the same length as the input, because rotation keeps the pixel
            // count.
            byte[] rotatedData = new byte[data.length];
            // Size of the Y plane; the interleaved VU bytes start at this offset.
            int frameSize = width * height;

            // 1. 旋转 Y 数据（亮度）
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Y bytes are stored row by row with a row stride of width.
                    int srcIndex = y * width + x;
                    // 旋转90度：(x, y) -> (height - 1 - y, x)
                    int dstX = height - 1 - y;
                    int dstY = x;
                    int dstIndex = dstY * height + dstX;
                    rotatedData[dstIndex] = data[srcIndex];
                }
            }

            // 2. 旋转 UV 数据（色度）
            // NV21 格式：Y 后面跟着交错的 VU 数据
            int uvWidth = width / 2;
            // The chroma plane has one VU pair per 2x2 block of pixels, so it has half the rows
            // and half the pairs per row.
            int uvHeight = height / 2;

            for (int y = 0; y < uvHeight; y++) {
                for (int x = 0; x < uvWidth; x++) {
                    // UV 数据在 Y 数据后面
                    int srcIndex = frameSize + y * width + x * 2;
                    // 旋转90度处理 UV
                    int dstX = uvHeight - 1 - y;
                    int dstY = x;
                    // The pair is written at row x and pair column uvHeight-1-y, with a row stride
                    // of height bytes.
                    int dstIndex = frameSize + dstY * height + dstX * 2;
                    // NV21 stores V before U, so the pair's byte order is kept.
                    rotatedData[dstIndex] = data[srcIndex];       // V
                    rotatedData[dstIndex + 1] = data[srcIndex + 1]; // U
                }
            }

            return rotatedData;
        }

        /**
         * 最传统的方法：转 Bitmap 后再裁剪
         */
        private Bitmap nv21ToBitmapAndCrop( byte[] nv21, int w, int h,
                                            int cropLeft, int cropTop, int cropWidth, int cropHeight) {
            // Last fallback: converts the whole frame to a rotated Bitmap and applies the crop,
            // already in rotated coordinates, to it directly.
            try {
                // 先将 NV21 转换为完整的 Bitmap
                Bitmap fullBitmap = nv21ToBitmap(nv21, w, h);
                // Returns null when the full frame cannot be decoded.
                if (fullBitmap == null) {
                    return null;
                }

                // 然后从完整 Bitmap 中裁剪
                Bitmap croppedBitmap = Bitmap.createBitmap(
                        fullBitmap,
                        cropLeft,
                        cropTop,
                        cropWidth,
                        cropHeight
                );

                // The full bitmap is freed once the crop has been made.
                fullBitmap.recycle();
                return croppedBitmap;

            } catch (Exception e) {
                // Returns null, so decodeFrameAsync skips the frame.
                Log.e("FallbackCrop", "兜底方案失败", e);
                return null;
            }
        }
        /**
         * Resume and pause hooks are empty; the camera is only stopped on destroy.
         */
        public void onHostResume() { }
        public void onHostPause()  { }
        public void onHostDestroy(){ /* 释放资源 */
            // Stops the preview when the activity is destroyed; nothing restarts it afterwards.
            if(cameraView != null) {
                cameraView.stopCamera();
            }
        }

    }

    /**
     * takePhoto calls one of these exactly once: onError directly when no frame exists yet,
     * otherwise either method posted to the view's UI thread.
     */
    public interface SaveCallback { void onError(String error); void onSuccess(String data); }

}
