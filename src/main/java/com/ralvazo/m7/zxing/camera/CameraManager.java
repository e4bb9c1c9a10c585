/*
 * One shared instance is created by init with the application context and fetched with get, which
 * returns null before init. The calls run in order: openDriver, then startPreview, then
 * requestPreviewFrame once for each frame wanted. stopPreview and closeDriver undo them, and the
 * previewing flag makes repeated start and stop calls do nothing.
 */
package com.ralvazo.m7.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera on the scan screen's surface and hands single preview frames to a
 * decoding handler.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Camera.Size previewSize;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            // Holding the application context keeps this static instance from keeping a screen
            // alive.
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        // A second open while a camera is held returns at once, without applying the new holder.
        if (camera != null) {
            return;
        }
        // Camera.open returns the first back-facing camera, or null when there is none.
        Camera c = Camera.open();
        if (c == null) {
            throw new IOException("no camera");
        }
        try {
            c.setPreviewDisplay(holder);
            Camera.Parameters p = c.getParameters();
            // The default preview size is kept, not chosen. Every frame message carries its width
            // and height.
            previewSize = p.getPreviewSize();
            List<String> modes = p.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                c.setParameters(p);
            }
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // This rotates only what is shown on screen; the frame bytes handed to the decoder
                // stay in the sensor's orientation.
                c.setDisplayOrientation(90);
            }
        } catch (IOException | RuntimeException e) {
            // Releasing the camera on failure keeps it from staying locked. The field stays null,
            // so openDriver can be tried again.
            c.release();
            throw e;
        }
        camera = c;
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback first keeps a pending frame from arriving after the
            // preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // Each request delivers one frame as a message with what, arg1 width, arg2 height and
            // obj holding the data. The caller must request again to get the next frame.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
                }
            });
        }
    }
}
