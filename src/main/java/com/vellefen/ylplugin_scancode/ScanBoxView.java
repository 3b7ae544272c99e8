/*
 * Draws an invisible frame marking the scan area, because the paint is transparent and has zero
 * stroke width, so the view in effect only computes and exposes a rectangle. Both constructors set
 * up the paint, onSizeChanged recomputes the rectangle and getBoxRect hands it out.
 */
package com.vellefen.ylplugin_scancode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScanBoxView extends View {
    private Rect boxRect;
    private Paint borderPaint;// 边框画笔
    public ScanBoxView(Context context) {
        super(context);
        init();
    }

    public ScanBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        // 设置边框画笔为透明
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.TRANSPARENT); // 设置边框颜色为透明
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0); // 设置边框宽度为 0
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 计算扫描框大小（宽度占屏幕宽度的 100%，高度占视图高度的 50%）
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        
        // The width comes from the display, not from w, so the box is wider than this view
        // whenever the view is narrower than the screen.
        int boxWidth = (int) (screenWidth * 1.0f);
        // For a 1080 px wide screen and a 1600 px tall view this gives Rect(0, 0, 1080, 800).
        int boxHeight = (int) (h * 0.5f);
        
        // 计算扫描框位置（左上角）
        int left = 0;
        int top = 0;
        int right = left + boxWidth;
        int bottom = top + boxHeight;
        
        boxRect = new Rect(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (boxRect != null) {
            // 绘制扫描框（透明）
            canvas.drawRect(boxRect, borderPaint);
        }
    }

    /**
     * Returns null until the first size change.
     */
    public Rect getBoxRect() {
        return boxRect;
    }
}
