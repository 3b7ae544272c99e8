/*
 * Weex component that shows a camera preview and reports scanned values to the JS side as
 * "scanResult" events. The host view built in initComponentHostView loads a success sound into the
 * static mediaPlayer and wires the preview through mCameraSurfaceHolder. Results arrive either
 * through the "scan" prop or as messages posted to the static scanHandle, which calls scan on the
 * main thread. The pause, resume and torch methods act directly on the static
 * SurfaceViewCallback.mCamera, so that camera must already exist when JS calls them.
 */
package com.hy.wss_scan.component;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.hy.wss_scan.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

public class ScanComponent extends WXComponent<SurfaceView>{

    private CameraSurfaceHolder mCameraSurfaceHolder = new CameraSurfaceHolder();

    public static MediaPlayer mediaPlayer;

    /**
     * Static and reassigned by each new instance, so posted messages always reach the most
     * recently constructed component.
     */
    public static Handler scanHandle;

    public ScanComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

        scanHandle = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what == 1 are treated as scan results; all others are
                // ignored.
                if (1 == msg.what){
                    // Concatenating with "" turns any object into a string, so a null obj becomes
                    // the text "null".
                    scan(msg.obj+"");
                }
            }
        };
    }

    @Override
    protected SurfaceView initComponentHostView(Context context) {
        //加载扫码成功提示音
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context,R.raw.success);
        //创建预览视图
        CameraView cameraView = new CameraView(context);
        mCameraSurfaceHolder.setCameraSurfaceHolder(context,cameraView);
        return cameraView;
    }

    /**
     * 扫码成功后向前端发送 scanResult 事件
     * @param scanValue 扫码结果
     */
    @WXComponentProp(name = "scan")
    public void scan(String scanValue) {

        //返回给JS的数据
        Map<String, Object> params = new HashMap<>();
        // The payload nests status 1, the message and the scanned value under "detail".
        Map<String, Object> scanparams = new HashMap<>();
        scanparams.put("scanStatus",1);
        scanparams.put("scanMessage","扫码成功");
        scanparams.put("scanValue", scanValue);
        params.put("detail",scanparams);
        fireEvent("scanResult",params);
    }


    /**
     * 暂停扫描
     */
    @JSMethod
    public void scanPause() {

        SurfaceViewCallback.mCamera.stopPreview();
    }


    /**
     * 继续扫描
     */
    @JSMethod
    public void scanResume() {

        SurfaceViewCallback.mCamera.startPreview();
    }


    /**
     * 开启闪光灯
     */
    @JSMethod
    public void torchON() {

        android.hardware.Camera.Parameters parameter = SurfaceViewCallback.mCamera.getParameters();
        // Torch mode keeps the flash lit continuously rather than firing once per shot.
        parameter.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
        SurfaceViewCallback.mCamera.setParameters(parameter);

    }


    /**
     * 停止闪光灯
     */
    @JSMethod
    public void torchOFF() {

        android.hardware.Camera.Parameters parameter = SurfaceViewCallback.mCamera.getParameters();
        parameter.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        SurfaceViewCallback.mCamera.setParameters(parameter);

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // Frees the shared success-sound player when the activity is destroyed.
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onActivityDestroy();
    }
}
