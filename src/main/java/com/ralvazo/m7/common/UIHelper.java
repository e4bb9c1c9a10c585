/*
 * Shared UI helpers: toasts that fall back to the application context when no context is passed, a
 * non-cancelable progress dialog around a background Runnable, a single-choice picker that reports
 * through a Handler, a URL opener and dp-to-pixel conversion. Both dialogs are gated by canShow.
 * If it fails, ShowLoadingDialog still runs its task without a dialog, and showSelectDialog does
 * nothing.
 */
package com.ralvazo.m7.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralvazo.m7.app.AppContext;

/**
 * Toasts, the loading dialog that runs blocking work on a worker thread, the single-choice
 * picker, opening a URL and dp conversion.
 */
public class UIHelper {
    private static final String TAG = "M7/UIHelper";

    public static void ToastMessage(Context context, int resId) {
        // A null context falls back to the application context, so a toast can still be shown
        // after a screen has gone.
        Context ctx = context != null ? context : AppContext.getAppContext();
        Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void ToastMessage(Context context, String msg) {
        Context ctx = context != null ? context : AppContext.getAppContext();
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog needs the window of a live Activity and must be created on the main thread. A
     * finishing or destroyed Activity, a non-Activity context, or a call from a worker thread all
     * return false.
     */
    private static boolean canShow(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing()
                && !((Activity) context).isDestroyed() && Looper.myLooper() == Looper.getMainLooper();
    }

    /** Shows a progress dialog with text while task runs on a new thread; dismissed when it returns. */
    public static void ShowLoadingDialog(Context context, String text, final Runnable task) {
        ProgressDialog dialog = null;
        if (canShow(context)) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(text);
            dialog.setCancelable(false);
            dialog.show();
        }
        // A final copy is needed so the anonymous Runnables can capture it. It stays null when no
        // dialog was shown.
        final ProgressDialog pd = dialog;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The finally block posts the dismissal even when task throws. The exception still
                // ends the worker thread after that.
                try {
                    task.run();
                } finally {
                    // Dialogs must be dismissed on the main thread, so the dismissal is posted to
                    // the main looper rather than run on the worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (pd == null || !pd.isShowing()) {
                                return;
                            }
                            // If an owner Activity is set and already destroyed, dismissing is
                            // skipped, because its window is gone.
                            Activity owner = pd.getOwnerActivity();
                            if (owner != null && owner.isDestroyed()) {
                                return;
                            }
                            try {
                                pd.dismiss();
                            } catch (RuntimeException e) {
                                M7Common.M7Debug(TAG, "dismiss failed: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** Single-choice list; a pick dismisses it and sends what = index, obj = label to handler. */
    public static void showSelectDialog(Context context, int titleRes, final String[] items, int checked, final Handler handler) {
        if (!canShow(context)) {
            // When the picker cannot be shown, the handler never receives a message.
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setSingleChoiceItems(items, checked >= 0 && checked < items.length ? checked : -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The message is delivered on the handler's own looper, not inside
                                // this click callback.
                                handler.obtainMessage(which, items[which]).sendToTarget();
                            }
                        })
                .show();
    }

    public static void OpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            M7Common.M7Debug(TAG, "no app opens " + url);
        }
    }

    public static int convertDpToPx(int dp) {
        // Before the application context exists, the system resources' density is used. For
        // example, 16 dp at density 2.75 becomes 44 px.
        Resources res = AppContext.getAppContext() != null ? AppContext.getAppResources() : Resources.getSystem();
        return Math.round(dp * res.getDisplayMetrics().density);
    }
}
