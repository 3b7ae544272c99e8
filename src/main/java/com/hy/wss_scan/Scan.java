/*
 * Runs a standalone scan screen: onCreate asks for camera and storage permission, the permission
 * callback starts the Scan Kit camera scan, and the scan result comes back through
 * onActivityResult. The decoded raw bytes are only logged. The original value is handed back to
 * the caller in the "scanValue" extra before the activity closes. Every failure path (too few
 * permission results, denial, no data, no scan object) just calls finish, so the caller gets no
 * value.
 */
package com.hy.wss_scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.UnsupportedEncodingException;

public class Scan extends Activity {

    /**
     * Passed to ScanUtil.startScan and matched by nothing here; it is also reused as the result
     * code given to setResult.
     */
    private static final int REQUEST_CODE_SCAN = 0X01;
    /**
     * Permission request code; onRequestPermissionsResult only starts the scan when it gets this
     * code back.
     */
    public static final int DEFAULT_VIEW = 0x22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("scan", "扫码初始化 ...");
        scan();
    }

    public void scan() {
        Log.e("scan", "扫码准备 ...");
        // Runtime permission requests exist only from Android M onward, so the request is made
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(permissionArray, DEFAULT_VIEW);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera and storage were requested together, so at least two results are needed before
        // indexes 0 and 1 can be read.
        if (permissions == null || grantResults == null || grantResults.length < 2) {
            finish();
            return;
        }

        // 判断相机和存储两项权限是否都已授予
        boolean isAllGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED;

        if (isAllGranted) {
            if (requestCode == DEFAULT_VIEW) {
                Log.e("scan", "扫码开始...");
                // 调用华为 Scan Kit 扫码接口
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create();
                ScanUtil.startScan(Scan.this, REQUEST_CODE_SCAN, options);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("scan", "扫码结束...");
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            finish();
            return;
        }
        // Scan Kit puts the decoded HmsScan under the "SCAN_RESULT" extra; a missing entry means
        // nothing was decoded.
        HmsScan hmsScan = data.getParcelableExtra("SCAN_RESULT");
        if (hmsScan == null) {
            finish();
            return;
        }
        // The bytes are printed one per line and decoded as UTF-8 only for the log output below;
        // the returned value does not use them.
        byte[] rawBuffer = hmsScan.getOriginValueByte();

        for (int i = 0; i < rawBuffer.length; i++) {
            System.out.println(rawBuffer[i] + ",");
        }

        String result = null;
        try {
            result = new String(rawBuffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.e("scan", "扫码类型：" + hmsScan.getShowResult());
        Log.e("scan", "扫码结果：" + result);

        Intent intent = new Intent();
        intent.putExtra("scanValue", hmsScan.getOriginalValue());
        // The caller receives REQUEST_CODE_SCAN as the result code, with the original string under
        // "scanValue".
        this.setResult(REQUEST_CODE_SCAN, intent);
        this.finish();


    }

}
