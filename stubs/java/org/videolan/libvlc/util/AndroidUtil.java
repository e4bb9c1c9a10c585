// Stand-in for libVLC-Android's AndroidUtil (org.videolan.libvlc.util): location string to Uri.
package org.videolan.libvlc.util;

import android.net.Uri;

public class AndroidUtil {
    public static Uri LocationToUri(String location) {
        return Uri.parse(location);
    }
}
