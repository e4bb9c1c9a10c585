// Stand-in for libVLC-Android's LibVLC (org.videolan.libvlc, the app's variant with a static getInstance): one instance per process.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    private static LibVLC instance;
    final Context context;

    private LibVLC(Context context) {
        this.context = context;
    }

    public static synchronized LibVLC getInstance(Context context) {
        if (instance == null) {
            instance = new LibVLC(context.getApplicationContext());
        }
        return instance;
    }
}
