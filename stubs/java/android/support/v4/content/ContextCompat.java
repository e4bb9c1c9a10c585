// Stand-in for Android support v4's ContextCompat (support-compat): permission checks passed to the Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
