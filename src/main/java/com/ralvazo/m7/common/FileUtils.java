/*
 * Measures and formats sizes, deletes single files, and reads and writes JPEG images in folders
 * that AppContext provides. Live-view snapshots are named <camId>.jpg, and alert images
 * <alertId>.jpg in a folder per camera. The image readers return null instead of throwing when an
 * id, the folder or the file is missing.
 */
package com.ralvazo.m7.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvazo.m7.app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Sizes and deletion of local files, and the live-view and alert image caches.
 */
public class FileUtils {
    private static final String TAG = "M7/FileUtils";

    /**
     * Walks folders recursively and sums file lengths. A missing path, or a folder whose listFiles
     * returns null, counts as 0.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /** Bytes as "0.50KB", "1.25MB" or "2.00GB". */
    public static String formatFileSize(long size) {
        // Sizes below 1 MB stay in KB, so 512 bytes gives 0.50KB. 1310720 bytes is 1280 KB, which
        // gives 1.25MB. Locale.US keeps a dot as the decimal separator.
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        if (kb < 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", kb / 1024);
        }
        return String.format(Locale.US, "%.2fGB", kb / (1024 * 1024));
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Folders are never deleted. The result is false when the path is not a regular file or
        // the delete fails.
        return file.isFile() && file.delete();
    }

    private static Bitmap decode(String dir, String name) {
        if (StringUtils.isEmpty(dir) || name == null) {
            return null;
        }
        File file = new File(dir, name);
        // decodeFile also returns null when the file is not a readable image.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** The last snapshot M7CameraView took of the camera, or null. */
    public static Bitmap getLiveImage(String camId) {
        if (camId == null) {
            return null;
        }
        return decode(AppContext.getAppContext().getLivePicPath(), camId + ".jpg");
    }

    public static Bitmap getAlertImage(String camId, String alertId) {
        if (camId == null || alertId == null) {
            return null;
        }
        return decode(AppContext.getAppContext().getAlertPicPath(camId), alertId + ".jpg");
    }

    public static boolean saveAlertImage(Bitmap bmp, String camId, String alertId) {
        if (bmp == null || camId == null || alertId == null) {
            return false;
        }
        String dir = AppContext.getAppContext().getAlertPicPath(camId);
        if (StringUtils.isEmpty(dir)) {
            return false;
        }
        // Overwrites any earlier image of the same alert at JPEG quality 90. Returns false when
        // compress fails or the file cannot be opened, e.g. when the folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File(dir, alertId + ".jpg"))) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            M7Common.M7Debug(TAG, "saveAlertImage failed: " + e.getMessage());
            return false;
        }
    }
}
