// Stand-in for libVLC-Android's IVLCVout (org.videolan.libvlc): the video output a player draws into.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();
}
