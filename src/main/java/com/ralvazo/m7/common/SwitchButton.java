/*
 * Draws a rounded switch whose track colour and knob position follow the checked state, sized by
 * default to 52 by 30 dp. The view is made clickable so CompoundButton's own click handling
 * toggles the checked state, and setChecked redraws after each change.
 */
package com.ralvazo.m7.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a click toggles it, and it draws a track (green when on, grey when off) with
 * the knob at the matching end.
 */
public class SwitchButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // onDraw reads isChecked, so the view must redraw after every change, including changes
        // made from code rather than by a click.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the default unless the layout gives an exact size or a smaller limit.
        // For example, at density 2 the default is 104 by 60 px.
        setMeasuredDimension(resolveSize(Math.round(52 * density), widthMeasureSpec),
                resolveSize(Math.round(30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        // A corner radius of half the height makes both ends of the track semicircles; the knob
        // uses 0.8 of that radius, which leaves a margin inside the track.
        float r = h / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        paint.setColor(isChecked() ? Color.rgb(76, 175, 80) : Color.rgb(189, 189, 189));
        // setColor also resets alpha from the colour, so the alpha for the disabled look has to be
        // set after it.
        paint.setAlpha(isEnabled() ? 255 : 110);
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(isEnabled() ? 255 : 180);
        // The knob's centre sits one radius in from the track end, so the knob stays inside the
        // track.
        float cx = isChecked() ? track.right - r : track.left + r;
        canvas.drawCircle(cx, track.centerY(), r * 0.8f, paint);
    }
}
