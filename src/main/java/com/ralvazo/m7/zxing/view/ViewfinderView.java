/*
 * Paints a centred square scan frame over the camera preview: four translucent black rectangles
 * cover everything outside the square, and a white outline marks its edge. drawViewfinder only
 * invalidates the view, so the drawing happens in the next onDraw.
 */
package com.ralvazo.m7.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the scan frame over the camera preview and dims the area outside it.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The side is five eighths of the shorter dimension. For example, a 1080×1920 view gives
        // side 1080*5/8 = 675, left (1080-675)/2 = 202 and top (1920-675)/2 = 622.
        int side = Math.min(w, h) * 5 / 8;
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // The top and bottom bands span the full width and the side bands only the square's
        // height, so no area is dimmed twice.
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, top, left, top + side, paint);
        canvas.drawRect(left + side, top, w, top + side, paint);
        canvas.drawRect(0, top + side, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp converted to pixels; the stroke is centred on the square's edge.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(left, top, left + side, top + side, paint);
    }
}
