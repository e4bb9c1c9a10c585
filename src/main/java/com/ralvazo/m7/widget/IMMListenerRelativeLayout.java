/*
 * Infers the keyboard state from the layout's own size changes, which works only when the window
 * resizes for the keyboard. mShown makes show and hidden alternate, so each change is reported
 * once.
 */
package com.ralvazo.m7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports the soft keyboard showing and hiding, seen as the layout's height
 * shrinking by more than a quarter and growing back.
 */
public class IMMListenerRelativeLayout extends RelativeLayout {

    public interface InputWindowListener {
        void show();
        void hidden();
    }

    private InputWindowListener mListener;
    private boolean mShown;

    public IMMListenerRelativeLayout(Context context) {
        super(context);
    }

    public IMMListenerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMMListenerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(InputWindowListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (old height 0) and any width change, such as a rotation, are ignored,
        // so they are not taken for the keyboard.
        if (mListener == null || oldh == 0 || w != oldw) {
            return;
        }
        // For example, a height drop from 1600 to 900 is more than 400, so the keyboard counts as
        // shown. After that, any growth in height counts as hidden.
        if (!mShown && oldh - h > oldh / 4) {
            mShown = true;
            mListener.show();
        } else if (mShown && h > oldh) {
            mShown = false;
            mListener.hidden();
        }
    }
}
