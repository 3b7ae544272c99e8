/*
 * Exposes barcode scanning and code generation to a Weex page as JS-callable methods built on
 * Huawei Scan Kit. scan picks a path from the "scanMode" option: a permission request that leads
 * to a camera scan, a custom scan activity, or a synchronous decode of a base64 image. The options
 * and callback are kept in static fields so the later permission and activity-result callbacks can
 * read them. Each path reports back to JS through the stored callback using keep-alive invokes, so
 * one callback can get several results. The module also offers code-image generation, toasts, a
 * stop broadcast, crash-log appending and chunked logcat printing.
 */
package com.hy.wss_scan;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Weex module whose onRequestPermissionsResult and onActivityResult finish the flows that scan
 * starts.
 */
public class ScanModule extends WXModule {
    public static final int DEFAULT_VIEW = 0x22;
    public static final String action = "jason.broadcast.action";
    /**
     * REQUEST_CODE_SCAN is the request code for the camera scan and for both custom activities, so
     * one result branch handles all of them; MULTIPROCESSOR_CODE is a permission request code.
     */
    public static final int REQUEST_CODE_SCAN = 0x01, MULTIPROCESSOR_CODE = 444, BITMAP_CODE = 333;
    /**
     * Static and set by scan, so the most recent scan call owns the callback that all later
     * results go to.
     */
    public static JSCallback callback;
    /**
     * Static options from the last scan call; onActivityResult reads "scanKey" and
     * "scanRequestImage" from it.
     */
    public static JSONObject scanOptions;
    /**
     * Returned as "scanImage" when scanRequestImage is "1", then reset to empty so the same image
     * is not sent with the next result.
     */
    public static String base64 = "";

    /**
     * Reports success to JS first, then installs a global handler that logs each uncaught
     * exception to a file before passing it on.
     */
    @JSMethod(uiThread = true)
    public void errLog(final JSCallback callback) {
        callback.invokeAndKeepAlive("打开记录崩溃信息功能成功");
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The entry is a timestamp, the message, then the full stack trace taken from a
                // StringWriter.
                String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                StringBuilder sb = new StringBuilder(time);
                sb.append(":\n");
                sb.append(e.getMessage());
                sb.append("\n");
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                write(sb.append(stringWriter.toString()).toString());
                // Passing the exception to the previous handler keeps the normal crash behaviour
                // once the log is written.
                defaultHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * Appends text to APP/errLog.txt on external storage when the storage is mounted; any
     * exception is printed and ignored.
     */
    public static void write(String error) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = Environment.getExternalStorageDirectory();
                File file = new File(dir + "/APP/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File logFile = new File(dir.getCanonicalPath() + "/APP/errLog.txt");
                RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
                // Seeking to the current length makes each write append, so earlier crash entries
                // are kept.
                raf.seek(logFile.length());
                raf.write(error.getBytes());
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the options and callback, then picks a flow from "scanMode": null or empty behaves as
     * "default".
     */
    @JSMethod(uiThread = true)
    public void scan(JSONObject op, JSCallback callback) {
        this.scanOptions = op == null ? new JSONObject() : op;
        this.callback = callback;
        // With no options, the default camera scan is requested; its scan types stay at the
        // all-types setting in onRequestPermissionsResult.
        if (op == null) {
            String[] permissionArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            ((Activity) this.mWXSDKInstance.getContext()).requestPermissions(permissionArray, DEFAULT_VIEW);
        } else {
            String scanMode = op.getString("scanMode");
            if (scanMode == null || scanMode.equals("")) {
                scanMode = "default";
            }
            if (scanMode.equals("default")) {
                String[] permissionArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                ((Activity) this.mWXSDKInstance.getContext()).requestPermissions(permissionArray, DEFAULT_VIEW);
            } else if (scanMode.equals("Customized") || scanMode.equals("Landscape")) {
                // Customized and Landscape open DefinedActivity; its result arrives in
                // onActivityResult under REQUEST_CODE_SCAN.
                if (this.mWXSDKInstance != null && this.mWXSDKInstance.getContext() instanceof Activity) {
                    Intent intent = new Intent(this.mWXSDKInstance.getContext(), DefinedActivity.class);
                    ((Activity) this.mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_SCAN);
                }
            } else if (scanMode.equals("MultiProcessor")) {
                // MultiProcessor waits for permission; onRequestPermissionsResult then opens
                // CommonActivity.
                decodePermission(MULTIPROCESSOR_CODE);
            } else if (scanMode.equals("Picture")) {

                String base64Data = this.scanOptions.getString("scanBase64");
                // Splitting on "," and taking the last piece strips a data-URI prefix:
                // "data:image/png;base64,AAA" gives "AAA", and a bare base64 string is used
                // unchanged.
                String[] base64OtherArray = base64Data.split(",");
                Bitmap bitmap = base64ToBitmap(base64OtherArray[base64OtherArray.length - 1]);
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(0)
                        .setPhotoMode(true)
                        .create();


                // One type name is passed alone; several are passed as the varargs after -1.
                // Unknown names map to -1 through getScanTypeByName.
                JSONArray scanTypes = this.scanOptions.getJSONArray("scanType");
                if (scanTypes != null) {
                    if (scanTypes.size() == 1) {
                        options = new HmsScanAnalyzerOptions.Creator()
                                .setHmsScanTypes(getScanTypeByName(scanTypes.getString(0)))
                                .setPhotoMode(true)
                                .create();
                    } else {
                        int[] types = new int[scanTypes.size()];
                        for (int i = 0; i < scanTypes.size(); i++) {
                            types[i] = getScanTypeByName(scanTypes.getString(i));
                        }
                        options = new HmsScanAnalyzerOptions.Creator()
                                .setHmsScanTypes(-1, types)
                                .setPhotoMode(true)
                                .create();
                    }
                }
                // Picture mode decodes synchronously on this thread, so the callback fires before
                // scan returns.
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(((Activity) this.mWXSDKInstance.getContext()), bitmap, options);
                // An empty result, a null first entry or an empty value is reported as scanStatus
                // 0 with an empty scanValue.
                if (hmsScans == null || hmsScans.length <= 0 || hmsScans[0] == null || TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    JSONObject data = new JSONObject();
                    data.put("scanStatus", 0);
                    data.put("scanMessage", "未扫描出内容");
                    data.put("scanValue", "");
                    callback.invokeAndKeepAlive(data);
                } else {
                    //扫码成功
                    JSONObject data = new JSONObject();
                    // When scanKey is set, scanValue becomes an object {sKey, sValue} so the page
                    // can tell which request it answers; otherwise it is the raw string.
                    String scanKey = this.scanOptions.getString("scanKey");
                    if (scanKey == null || scanKey.equals("")) {
                        data.put("scanValue", hmsScans[0].getOriginalValue());
                    } else {
                        JSONObject scanValue = new JSONObject();
                        scanValue.put("sKey", scanKey);
                        scanValue.put("sValue", hmsScans[0].getOriginalValue());
                        data.put("scanValue", scanValue);
                    }
                    data.put("scanType", getScanType(hmsScans[0].getScanType()));
                    data.put("scanStatus", 1);
                    data.put("scanMessage", "扫码成功");
                    this.callback.invokeAndKeepAlive(data);
                }
            }
        }
    }

    /**
     * The duration comes from getIntValue, so a missing value gives 0, which is
     * Toast.LENGTH_SHORT.
     */
    @JSMethod(uiThread = true)
    public void showToast(JSONObject op) {
        ((Activity) this.mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = op.getString("message");
                int duration = op.getIntValue("duration");
                Toast toast = Toast.makeText(((Activity) ScanModule.this.mWXSDKInstance.getContext()), message, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Sends a broadcast with this module's action and data "stopScan" to any receiver registered
     * for that action.
     */
    @JSMethod(uiThread = true)
    public void stopScan() {
        Intent intent = new Intent(action);
        intent.putExtra("data", "stopScan");
        ((Activity) this.mWXSDKInstance.getContext()).sendBroadcast(intent);
    }

    /**
     * Asks for camera and storage permission with the given code, which onRequestPermissionsResult
     * uses to choose what to open.
     */
    private void decodePermission(int code) {
        String[] permissionArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(((Activity) this.mWXSDKInstance.getContext()), permissionArray, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permissions were requested, so fewer than two results cannot be checked and the
        // request is dropped with no callback.
        if (permissions == null || grantResults == null || grantResults.length < 2) {
            return;
        }

        // 判断相机和存储两项权限是否都已授予
        boolean isAllGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        if (isAllGranted) {
            if (requestCode == DEFAULT_VIEW) {
                // 调用华为 Scan Kit 扫码接口
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create();
                // scanOptions may not be set when this runs, so a null value falls back to the
                // all-types default.
                JSONArray scanTypes = (scanOptions != null) ? scanOptions.getJSONArray("scanType") : null;
                if (scanTypes != null) {
                    if (scanTypes.size() == 1) {
                        options = new HmsScanAnalyzerOptions.Creator()
                                .setHmsScanTypes(getScanTypeByName(scanTypes.getString(0)))
                                .create();
                    } else {
                        int[] types = new int[scanTypes.size()];
                        for (int i = 0; i < scanTypes.size(); i++) {
                            types[i] = getScanTypeByName(scanTypes.getString(i));
                        }
                        options = new HmsScanAnalyzerOptions.Creator()
                                .setHmsScanTypes(-1, types)
                                .create();
                    }
                }
                // The scan activity's result is delivered to onActivityResult with
                // REQUEST_CODE_SCAN.
                ScanUtil.startScan(((Activity) this.mWXSDKInstance.getContext()), REQUEST_CODE_SCAN, options);

            }

            if (requestCode == MULTIPROCESSOR_CODE) {
                if (this.mWXSDKInstance != null && this.mWXSDKInstance.getContext() instanceof Activity) {
                    Intent intent = new Intent(this.mWXSDKInstance.getContext(), CommonActivity.class);
                    ((Activity) this.mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_SCAN);
                }
            }
        }
    }

    /**
     * Handles results from the camera scan and from both custom activities, since all of them use
     * REQUEST_CODE_SCAN and return an HmsScan under "SCAN_RESULT".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            HmsScan hmsScan = data.getParcelableExtra("SCAN_RESULT");
            if (hmsScan != null) {
                JSONObject resData = new JSONObject();
                String scanKey = this.scanOptions.getString("scanKey");

                if (scanKey == null || scanKey.equals("")) {
                    resData.put("scanValue", hmsScan.getOriginalValue());
                } else {
                    JSONObject scanValue = new JSONObject();
                    scanValue.put("sKey", scanKey);
                    scanValue.put("sValue", hmsScan.getOriginalValue());
                    resData.put("scanValue", scanValue);
                }

                // A missing or empty scanRequestImage counts as "0", so the image is only added
                // when "1" is passed.
                String scanRequestImage = this.scanOptions.getString("scanRequestImage");
                if (scanRequestImage == null || scanRequestImage.equals("")) {
                    scanRequestImage = "0";
                }
                if (scanRequestImage.equals("1")) {
                    resData.put("scanImage", this.base64);
                    this.base64 = "";
                }
                resData.put("scanType", getScanType(hmsScan.getScanType()));
                resData.put("scanStatus", 1);
                resData.put("scanMessage", "扫码成功");

                this.callback.invokeAndKeepAlive(resData);
            }
        }
    }


    /**
     * Maps a JS type name to a Scan Kit constant; names are case-sensitive and any unlisted name
     * returns -1.
     */
    public int getScanTypeByName(String name) {
        int type = -1;
        switch (name) {
            case "AZTEC":
                type = HmsScan.AZTEC_SCAN_TYPE;
                break;
            case "CODE39":
                type = HmsScan.CODE39_SCAN_TYPE;
                break;
            case "CODE93":
                type = HmsScan.CODE93_SCAN_TYPE;
                break;
            case "CODE128":
                type = HmsScan.CODE128_SCAN_TYPE;
                break;
            case "DATAMATRIX":
                type = HmsScan.DATAMATRIX_SCAN_TYPE;
                break;
            case "EAN13":
                type = HmsScan.EAN13_SCAN_TYPE;
                break;
            case "EAN8":
                type = HmsScan.EAN8_SCAN_TYPE;
                break;
            case "ITF14":
                type = HmsScan.ITF14_SCAN_TYPE;
                break;
            case "QRCODE":
                type = HmsScan.QRCODE_SCAN_TYPE;
                break;
            case "UPCCODE_A":
                type = HmsScan.UPCCODE_A_SCAN_TYPE;
                break;
            case "UPCCODE_E":
                type = HmsScan.UPCCODE_E_SCAN_TYPE;
                break;
            case "CODABAR":
                type = HmsScan.CODABAR_SCAN_TYPE;
                break;
            case "PDF417":
                type = HmsScan.PDF417_SCAN_TYPE;
                break;
        }

        return type;
    }

    /**
     * Reverse of getScanTypeByName for result codes; a code that matches no constant gives null,
     * which goes into the JSON as scanType.
     */
    public String getScanType(int code) {
        String type = null;
        if (code == HmsScan.QRCODE_SCAN_TYPE) {
            type = "QRCODE";
        } else if (code == HmsScan.AZTEC_SCAN_TYPE) {
            type = "AZTEC";
        } else if (code == HmsScan.DATAMATRIX_SCAN_TYPE) {
            type = "DATAMATRIX";
        } else if (code == HmsScan.PDF417_SCAN_TYPE) {
            type = "PDF417";
        } else if (code == HmsScan.CODE39_SCAN_TYPE) {
            type = "CODE39";
        } else if (code == HmsScan.CODE93_SCAN_TYPE) {
            type = "CODE93";
        } else if (code == HmsScan.CODE128_SCAN_TYPE) {
            type = "CODE128";
        } else if (code == HmsScan.EAN13_SCAN_TYPE) {
            type = "EAN13";
        } else if (code == HmsScan.EAN8_SCAN_TYPE) {
            type = "EAN8";
        } else if (code == HmsScan.ITF14_SCAN_TYPE) {
            type = "ITF14";
        } else if (code == HmsScan.UPCCODE_A_SCAN_TYPE) {
            type = "UPCCODE_A";
        } else if (code == HmsScan.UPCCODE_E_SCAN_TYPE) {
            type = "UPCCODE_E";
        } else if (code == HmsScan.CODABAR_SCAN_TYPE) {
            type = "CODABAR";
        }
        return type;
    }

    /**
     * Builds a code image from content, type, size, margin and colours and returns it as a JPEG
     * data URI; an encoding failure returns status 0 with no image.
     */
    @JSMethod(uiThread = true)
    public void buildCode(JSONObject params, JSCallback callback) {
        String inputContent = params.getString("content");//生成码内容
        Integer scanType = getScanTypeByName(params.getString("type"));//生成码类型
        Integer inputWidth = params.getIntValue("width");//宽
        Integer inputHeight = params.getIntValue("height");//高
        Integer margin = params.getIntValue("margin");//margin
        // Color.parseColor accepts strings like "#FFFFFF" and throws on anything it cannot parse,
        // which the WriterException catch does not cover.
        Integer backgroundColor = Color.parseColor(params.getString("background"));//背景色
        Integer color = Color.parseColor(params.getString("color"));//生成码颜色
        HmsBuildBitmapOption options = new HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(backgroundColor).setBitmapColor(color).setBitmapMargin(margin).create();
        Bitmap qrBitmap;
        try {
            qrBitmap = ScanUtil.buildBitmap(inputContent, scanType, inputWidth, inputHeight, options);
            String base64 = bitmapToBase64(qrBitmap);
            base64 = "data:image/jpeg;base64," + base64;
            // Base64.DEFAULT breaks lines, so the line breaks are removed to give one continuous
            // data-URI string.
            base64 = base64.replaceAll("\\r", "");
            base64 = base64.replaceAll("\\n", "");
            base64 = base64.replaceAll("\\r\\n", "");
            JSONObject data = new JSONObject();
            data.put("codeImage", base64);
            data.put("status", 1);
            callback.invokeAndKeepAlive(data);
        } catch (WriterException e) {
            Log.w("buildBitmap", e);
            JSONObject data = new JSONObject();
            data.put("status", 0);
            callback.invokeAndKeepAlive(data);
        }
    }

    /**
     * Compresses at JPEG quality 100 and base64-encodes the bytes; a null bitmap or an IOException
     * returns null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray returns null
     * when the bytes are not an image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Logcat cuts long entries, so long messages are split into numbered parts of at most 4000
     * bytes. For an ASCII message of 9000 bytes, the parts are 3999, 3999 and 1002 bytes.
     */
    public void print(int level, String tag, String msg) {
        // Under 1000 characters, the message fits in one entry even at several bytes per
        // character, so it is printed without converting to bytes.
        if (msg.length() < 1000) {
            Log.println(level, tag, msg);
            return;
        }
        byte[] remaining = msg.getBytes();
        if (4000 >= remaining.length) {
            Log.println(level, tag, msg);
            return;
        }
        int i = 1;
        while (4000 < remaining.length) {
            String cur = cutStr(remaining, 4000);
            Log.println(level, tag, String.format("分段打印(%s):%s", i++, cur));
            // Advancing by the byte length of the printed text, not by 4000, starts the next part
            // exactly where this one ended.
            remaining = Arrays.copyOfRange(remaining, cur.getBytes().length, remaining.length);
        }
        Log.println(level, tag, String.format("分段打印(%s):%s", i, new String(remaining)));
    }

    /**
     * 换成字节切割
     */
    public String cutStr(byte[] bytes, int size) {
        // Null bytes or a size below 1 give null; a size that covers the whole array returns all
        // of it unchanged.
        if (bytes == null || size < 1) {
            return null;
        }
        if (size >= bytes.length) {
            return new String(bytes);
        }
        String cur = new String(Arrays.copyOf(bytes, size));
        // The last character is dropped because cutting at a byte count can split a multi-byte
        // character; that character then begins the next part.
        return cur.substring(0, cur.length() - 1);
    }

    /**
     * Finds this process in the running-process list by pid and returns its name, or an empty
     * string if it is not listed.
     */
    public String getAppProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService
                (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppList) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                return processName;
            }
        }
        return processName;
    }

}
