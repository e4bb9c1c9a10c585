/*
 * Keeps one gesture mode per touch sequence: NONE, DRAG or ZOOM. It applies the gesture through
 * the target's scale and translation, so the target's layout never changes. Scale is clamped
 * between 1 and MAX_SCALE. Every scale change and every drag goes through translate, which clamps
 * the offset using the picture size given to SetVisibleSize. sizeChanged fires after each scale
 * change. click fires when one finger lifts without moving past the touch slop.
 */
package com.ralvazo.m7.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a container that holds a picture or video view (the target): two fingers
 * zoom the target from 1x to 4x, one finger drags a zoomed target within the container, and a tap
 * without movement reports click(). While paused only taps are reported.
 */
public class PanAndZoomListener implements View.OnTouchListener {

    public interface PanAndZoomListenerCallback {
        void sizeChanged();

        void click();
    }

    private static final float MAX_SCALE = 4f;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final View container;
    private final View target;
    private final PanAndZoomListenerCallback callback;
    /**
     * The touch slop, in pixels, is both the movement that stops a touch counting as a tap and the
     * smallest finger spacing that starts a zoom.
     */
    private final int touchSlop;
    /**
     * These are volatile so that a size set from another thread is seen by the touch handling.
     */
    private volatile int visibleWidth;
    private volatile int visibleHeight;
    private boolean paused;
    private int mode = NONE;
    private boolean moved;
    private float scale = 1f;
    private float startScale;
    private float startDist;
    private float downX, downY, lastX, lastY;

    public PanAndZoomListener(View container, View target, int initialMode, PanAndZoomListenerCallback callback) {
        this.container = container;
        this.target = target;
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(container.getContext()).getScaledTouchSlop();
    }

    /**
     * Reset puts the target back at 1x and centred. It leaves the paused flag unchanged.
     */
    public void Reset() {
        mode = NONE;
        scale = 1f;
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationX(0);
        target.setTranslationY(0);
    }

    public void SetPaused(boolean paused) {
        this.paused = paused;
        // Clearing the mode stops a drag or zoom already in progress at once.
        mode = NONE;
    }

    /** The size of the picture inside the target, used to bound dragging. */
    public void SetVisibleSize(int width, int height) {
        visibleWidth = width;
        visibleHeight = height;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                // While paused the mode stays NONE, so nothing moves, but movement is still
                // tracked and a tap still reports click.
                mode = paused ? NONE : DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always marks the gesture as moved, so lifting afterwards never
                // counts as a tap, even while paused.
                moved = true;
                startDist = spacing(event);
                // startDist is the divisor for the zoom ratio, so fingers closer than the slop do
                // not start a zoom.
                if (!paused && startDist > touchSlop) {
                    startScale = scale;
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured from the down point, not from the last event, so slow drift
                // still adds up past the slop.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (mode == ZOOM && event.getPointerCount() >= 2) {
                    // The scale follows the finger spacing relative to the start. For example,
                    // startScale 1.5 with spacing going from 200 to 300 gives 2.25, and spacing
                    // 600 would give 4.5, clamped to 4.
                    float newScale = Math.max(1f, Math.min(MAX_SCALE, startScale * spacing(event) / startDist));
                    if (newScale != scale) {
                        scale = newScale;
                        target.setScaleX(scale);
                        target.setScaleY(scale);
                        // Re-clamping the current offset for the new scale pulls the picture back
                        // toward the centre as it shrinks.
                        translate(0, 0);
                        callback.sizeChanged();
                    }
                } else if (mode == DRAG && moved && scale > 1f) {
                    translate(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one of two fingers lifts, the mode stays NONE until the next first-finger
                // down, so the remaining finger neither drags nor zooms.
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                if (!moved) {
                    callback.click();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        // Consuming every event keeps the whole touch sequence coming to this listener.
        return true;
    }

    /**
     * Only the first two pointers are measured, whatever the number of fingers down.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Moves the target, keeping its scaled picture over the whole container where it is larger. */
    private void translate(float dx, float dy) {
        float w = target.getWidth();
        float h = target.getHeight();
        if (visibleWidth > 0 && visibleHeight > 0 && w > 0 && h > 0) {
            // This finds the picture's size when fitted inside the target with its aspect ratio
            // kept. For example, a 1000x1000 target and a 1920x1080 picture give fit 0.52, so the
            // picture is 1000 by 562.5.
            float fit = Math.min(w / visibleWidth, h / visibleHeight);
            w = visibleWidth * fit;
            h = visibleHeight * fit;
        }
        // The offset may reach half of the scaled picture's overflow past the container. For
        // example, at scale 2 with a 1000 px container, maxX is 500 and maxY is (1125 - 1000) / 2
        // = 62.5. A picture smaller than the container gets 0, so it stays centred.
        float maxX = Math.max(0, (w * scale - container.getWidth()) / 2);
        float maxY = Math.max(0, (h * scale - container.getHeight()) / 2);
        target.setTranslationX(Math.max(-maxX, Math.min(maxX, target.getTranslationX() + dx)));
        target.setTranslationY(Math.max(-maxY, Math.min(maxY, target.getTranslationY() + dy)));
    }
}
