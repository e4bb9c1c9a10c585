/*
 * Runs the scan screen's decode loop across two threads. The constructor sets the reader's hints,
 * starts a decode thread and asks the camera for the first preview frame, which goes to the
 * decode-thread handler as a DECODE message. decode runs on that thread and posts DECODE_FAILED,
 * or DECODE_SUCCEEDED with the result and a thumbnail, back to this main-looper handler. A failure
 * asks the camera for one more frame. A success clears scanning and hands the result to the
 * activity. quitSynchronously also clears scanning, stops the preview, ends the decode thread and
 * drops any results still queued.
 */
package com.ralvazo.m7.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralvazo.m7.ui.M7QRCodeScan;
import com.ralvazo.m7.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Main-thread handler of the scan screen: asks the camera for preview frames, decodes each on a
 * decode thread and hands the first result to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE is handled by decodeHandler on the decode thread, and the other two codes by this
     * handler on the main thread; DECODE messages carry the width in arg1, the height in arg2 and
     * the frame bytes in obj, as decodeFrame posts them.
     */
    public static final int DECODE = 1;
    public static final int DECODE_SUCCEEDED = 2;
    public static final int DECODE_FAILED = 3;

    private final M7QRCodeScan activity;
    /**
     * Hints are set once in the constructor before the decode thread starts; after that the reader
     * is used only by decode, which runs on the decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * While false, handleMessage neither forwards a result nor requests another frame; it is set
     * once in the constructor and cleared on the first success or by quitSynchronously.
     */
    private boolean scanning;

    public CaptureActivityHandler(M7QRCodeScan activity, Vector<BarcodeFormat> decodeFormats,
            String characterSet) {
        // Bound to the main looper, so results reach the activity on the UI thread whatever thread
        // builds this handler.
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // A null or empty format list falls back to QR codes only.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that has not started.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // Set before the first frame is requested, so the first result is not dropped by the guard
        // in handleMessage.
        scanning = true;
        CameraManager.get().startPreview();
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    public void decodeFrame(byte[] yuv, int width, int height) {
        decodeHandler.obtainMessage(DECODE, width, height, yuv).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!scanning) {
            return;
        }
        if (msg.what == DECODE_SUCCEEDED) {
            scanning = false;
            @SuppressWarnings("unchecked")
            Pair<Result, Bitmap> r = (Pair<Result, Bitmap>) msg.obj;
            activity.handleDecode(r.first, r.second);
        } else if (msg.what == DECODE_FAILED) {
            // Keeps the loop going: each failed frame is followed by one new frame request.
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void quitSynchronously() {
        // Cleared first, so any result that is still queued or arrives late is ignored by
        // handleMessage.
        scanning = false;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for the decode thread to end; on interruption the thread's
            // interrupt flag is restored instead of being lost.
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Removes results that decode posted before the thread stopped.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = null;
        try {
            // The crop covers the whole frame (offset 0,0, full width and height) with no
            // horizontal flip; a crop that does not fit the data throws IllegalArgumentException,
            // which counts as a failed frame.
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            result = null;
        } finally {
            // Clears the reader's state after every frame, whether it decoded or not.
            reader.reset();
        }
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        // The thumbnail is built only on success, and source is non-null here because a result
        // exists only if construction succeeded.
        Bitmap thumb = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        obtainMessage(DECODE_SUCCEEDED, Pair.create(result, thumb)).sendToTarget();
    }
}
