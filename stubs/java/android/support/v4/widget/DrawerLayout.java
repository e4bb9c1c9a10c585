// Stand-in for Android support v4's DrawerLayout (support-core-ui): a FrameLayout whose start-gravity child is the drawer, hidden until opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drawers here just switch between GONE and VISIBLE at once, with no sliding, scrim or lock modes
 * as in the support library.
 */
public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity != LayoutParams.UNSPECIFIED_GRAVITY && (absolute(gravity) == Gravity.LEFT || absolute(gravity) == Gravity.RIGHT)) {
            child.setVisibility(View.GONE);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        // With no drawer at that gravity this stub does nothing, unlike the support library, which
        // throws IllegalArgumentException.
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    private int absolute(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int g = ((LayoutParams) child.getLayoutParams()).gravity;
            if (g != LayoutParams.UNSPECIFIED_GRAVITY && absolute(g) == absolute(gravity)) {
                return child;
            }
        }
        return null;
    }
}
