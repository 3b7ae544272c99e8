/*
 * A uni-app module that exposes takePhoto to JavaScript. It checks the options, finds the scan
 * view registered under the given ref, asks it to capture, and reports the outcome through the
 * callback as a map. Each failure that has a callback reports success false with an error text.
 * Success reports the return type and the data.
 */
package com.vellefen.ylplugin_scancode;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 华为扫码插件模块
 * UniModule - 拍摄功能
 */
public class HmsScanViewModule extends UniModule {
    private static final String TAG = "HmsScanViewModule";

    /**
     * 拍摄当前画面
     * @param options 配置参数 { ref: string, returnType: string（默认 'path'） }
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void takePhoto(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "takePhoto called, options: " + options + ", callback: " + callback);
        
        // Without a callback there is no way to report anything, so the call ends with only a log
        // line.
        if (callback == null) {
            Log.e(TAG, "takePhoto: callback is null");
            return;
        }
        
        if (options == null) {
            Log.e(TAG, "takePhoto: options is null");
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "options is null");
            callback.invoke(result);
            return;
        }
        
        // ref is the key used to look up a scan view, so a missing or empty ref fails before any
        // lookup.
        String ref = options.getString("ref");
        if (ref == null || ref.isEmpty()) {
            Log.e(TAG, "takePhoto: ref is null or empty");
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "ref is required");
            callback.invoke(result);
            return;
        }
        
        String returnType = options.getString("returnType");
        if (returnType == null || returnType.isEmpty()) {
            // Any non-empty returnType is passed through unchanged. Only a missing or empty one
            // falls back to "path".
            returnType = "path";
        }
        
        // 查找对应的扫码视图
        HmsScanView.CustomScanView scanView = HmsScanView.getScanViewByRef(ref);
        if (scanView == null) {
            Log.e(TAG, "takePhoto: scanView not found for ref: " + ref);
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "scanView not found for ref: " + ref);
            callback.invoke(result);
            return;
        }
        
        Log.d(TAG, "takePhoto: ref = " + ref + ", returnType = " + returnType);
        
        // 执行拍摄
        final String finalReturnType = returnType;
        scanView.takePhoto(returnType, new HmsScanView.SaveCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "takePhoto onSuccess, data length: " + (data != null ? data.length() : 0));
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("type", finalReturnType);
                // A null result is sent as an empty string, so the JavaScript side always receives
                // a string in data.
                result.put("data", data != null ? data : "");
                callback.invoke(result);
                Log.d(TAG, "takePhoto callback invoked successfully");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "takePhoto onError: " + error);
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("type", finalReturnType);
                result.put("data", "");
                // Capture errors report type and an empty data as well as error, while the earlier
                // validation failures send only success and error.
                result.put("error", error != null ? error : "");
                callback.invoke(result);
                Log.d(TAG, "takePhoto error callback invoked");
            }
        });
    }
}
