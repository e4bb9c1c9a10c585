/*
 * Checked exception that records which of five kinds of failure occurred, and for HTTP failures
 * the status code; it is built only through the static factories. makeToast maps the kind to a
 * fixed user message, or shows the stored text for the message kind. The class also appends
 * time-stamped lines to m7.log in the app's files folder. Its crash handler wraps the earlier
 * default uncaught-exception handler, so a crash is written to that file before the earlier
 * handler runs.
 */
package com.ralvazo.m7.app;

import android.content.Context;
import android.widget.Toast;

import com.ralvazo.m7.common.M7Common;

import org.json.JSONException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's checked error: a network failure, an HTTP status, bad JSON, a run-time failure or a
 * message to show as it is. makeToast tells the user which.
 */
public class AppException extends Exception {
    private static final String TAG = "M7/AppException";
    private static final String LOG_FILE = "m7.log";

    private static final int TYPE_NETWORK = 1;
    private static final int TYPE_HTTP = 2;
    private static final int TYPE_JSON = 3;
    private static final int TYPE_RUN = 4;
    private static final int TYPE_MSG = 5;

    private final int type;
    /**
     * Holds the HTTP status for TYPE_HTTP and 0 for every other kind.
     */
    private final int code;

    private AppException(int type, int code, String message, Exception cause) {
        super(message, cause);
        this.type = type;
        this.code = code;
    }

    public static AppException http(int code) {
        return new AppException(TYPE_HTTP, code, "HTTP status " + code, null);
    }

    public static AppException network(Exception e) {
        // The cause's message becomes this exception's message and may be null; makeToast shows
        // fixed text for this kind, so it does not matter there.
        return new AppException(TYPE_NETWORK, 0, e.getMessage(), e);
    }

    public static AppException json(JSONException e) {
        return new AppException(TYPE_JSON, 0, e.getMessage(), e);
    }

    public static AppException run(Exception e) {
        return new AppException(TYPE_RUN, 0, e.getMessage(), e);
    }

    public static AppException msg(String message) {
        return new AppException(TYPE_MSG, 0, message, null);
    }

    public void makeToast(Context ctx) {
        String text;
        switch (type) {
            case TYPE_NETWORK:
                text = "Network error, please check the connection.";
                break;
            case TYPE_HTTP:
                text = "Server error (HTTP " + code + ").";
                break;
            case TYPE_JSON:
                text = "The server sent data the app cannot read.";
                break;
            case TYPE_RUN:
                text = "The app failed to complete the request.";
                break;
            default:
                // Only TYPE_MSG reaches this branch, since the factories create no other type. A
                // null message, e.g. msg(null), shows "Unknown error.".
                text = getMessage() == null ? "Unknown error." : getMessage();
                break;
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /** Appends a time-stamped line to m7.log in the app's files dir. */
    public static synchronized void writeLog(String line) {
        // Goes to debug output even when no AppContext exists yet; in that case nothing reaches
        // the file.
        M7Common.M7Debug(TAG, line);
        AppContext ac = AppContext.getAppContext();
        if (ac == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode, so it grows with each line. Any failure is only
        // logged to debug output and never thrown.
        try (FileWriter fw = new FileWriter(new File(ac.getFilesDir(), LOG_FILE), true)) {
            fw.write(time + " " + line + "\n");
        } catch (Exception e) {
            M7Common.M7Debug(TAG, "writeLog failed: " + e.getMessage());
        }
    }

    /** Logs an uncaught exception, then hands it to the default handler that was in place before. */
    public static Thread.UncaughtExceptionHandler getAppExceptionHandler() {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // When the current default is already a CrashHandler, its stored predecessor is wrapped
        // instead. Installing twice therefore does not chain one CrashHandler to another and log
        // each crash twice.
        if (prev instanceof CrashHandler) {
            prev = ((CrashHandler) prev).prev;
        }
        return new CrashHandler(prev);
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * May be null, and then a crash is only logged.
         */
        final Thread.UncaughtExceptionHandler prev;

        CrashHandler(Thread.UncaughtExceptionHandler prev) {
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The full stack trace goes into one log entry, so that entry spans many text lines in
            // m7.log.
            writeLog("uncaught in " + t.getName() + ": " + sw);
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        }
    }
}
