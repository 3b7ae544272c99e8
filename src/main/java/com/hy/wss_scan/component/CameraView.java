/*
 * A SurfaceView subclass with only a Context constructor and no added behavior.
 */
package com.hy.wss_scan.component;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 相机预览视图
 */
public class CameraView extends SurfaceView {
    public CameraView(Context context) {
        super(context);
    }
}
