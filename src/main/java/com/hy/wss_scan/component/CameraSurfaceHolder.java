/*
 * Registers a SurfaceViewCallback, built with the given context, on the view's holder to receive
 * surface lifecycle events.
 */
package com.hy.wss_scan.component;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 把相机预览挂到 SurfaceView 上：Surface 创建后打开后置相机并逐帧扫码
 */
public class CameraSurfaceHolder {

    public void setCameraSurfaceHolder(Context context, SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(new SurfaceViewCallback(context));
    }
}
