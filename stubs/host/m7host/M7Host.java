// The app's host under Robolectric: plays the phone for the start command and the tests.
package m7host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class M7Host {

    private static final long QUIET_MS = 300;
    private static final long LONG_MS = 3000;

    /** Upper bound of one settle (ms): the host waits no longer for the app to become quiet. */
    public long settleTimeoutMs = 20000;
    /** URLs (or other intents) that the app handed to the world outside, in order. */
    public final List<String> urls = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, View> pressed = new HashMap<>();
    private Entry pendingCaller;
    private Intent pendingIntent;
    private Set<Thread> baseline = new HashSet<>();
    private Toast shownToast;
    private Activity lastActivity;
    private final Set<SurfaceView> surfaces = new HashSet<>();

    private static class Entry {
        ActivityController<? extends Activity> c;
        Entry caller;
        Intent request;
        boolean resumed = true;
        boolean stopped;

        Activity a() {
            return c.get();
        }
    }

    public M7Host() {
        // The phone plays any sound the app hands its media player (as a short clip).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // A new host is a new app process: AppConfig must not keep an earlier application's settings.
        try {
            java.lang.reflect.Field f = Class.forName("com.ralvazo.m7.app.AppConfig").getDeclaredField("appConfig");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Action {
        void run() throws Exception;
    }

    // ---- the app's life ----

    /** Starts the launcher activity as the phone's launcher does; a running app is left as it is. */
    public void launch() throws Exception {
        act(() -> {
            if (!stack.isEmpty()) {
                return;
            }
            Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (i == null) {
                throw new IllegalStateException("no launcher activity in the manifest");
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start(i, -1);
        });
    }

    /** The activity on top, or null when the app has closed. */
    public Activity current() {
        return stack.isEmpty() ? null : top().a();
    }

    /** The activities from bottom to top. */
    public List<Activity> activities() {
        List<Activity> l = new ArrayList<>();
        for (Entry e : stack) {
            l.add(e.a());
        }
        return l;
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    private void act(Action a) throws Exception {
        baseline = threads();
        try {
            a.run();
        } finally {
            settle();
        }
    }

    /** Runs the main looper while the app works, following what it starts and finishes, until quiet. */
    public void settle() throws Exception {
        long real = System.currentTimeMillis();
        long begin = real;
        long lastChange = real;
        String last = null;
        looper.idle();
        while (true) {
            follow();
            String sig = render(false);
            long now = System.currentTimeMillis();
            if (!sig.equals(last) || progressShowing()) {
                last = sig;
                lastChange = now;
            }
            long q = now - lastChange;
            if (q >= QUIET_MS && (q >= LONG_MS || !threadsBusy())) {
                return;
            }
            if (now - begin > settleTimeoutMs) {
                return;
            }
            Thread.sleep(50);
            long t = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(Math.max(1, t - real)));
            real = t;
        }
    }

    private void follow() throws Exception {
        for (int guard = 0; guard < 100; guard++) {
            boolean step = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            Activity src = stack.isEmpty() ? lastActivity : top().a();
            if (src != null) {
                ShadowActivity sa = shadowOf(src);
                for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
                    started.add(0, r);
                }
                while (sa.getNextStartedActivity() != null) {
                    // both lists hold the same starts
                }
            }
            for (ShadowActivity.IntentForResult r : started) {
                start(r.intent, r.requestCode);
                looper.idle();
                step = true;
            }
            for (int i = stack.size() - 1; i >= 0 && !step; i--) {
                if (stack.get(i).a().isFinishing()) {
                    remove(i, true);
                    looper.idle();
                    step = true;
                }
            }
            if (!step) {
                return;
            }
        }
    }

    private void start(Intent intent, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null) {
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            outside(intent, requestCode);
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName(), true, M7Host.class.getClassLoader())
                .asSubclass(Activity.class);
        ActivityInfo ai = app.getPackageManager().getActivityInfo(cn, 0);
        int flags = intent.getFlags();
        boolean task = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int found = -1;
        for (int i = stack.size() - 1; i >= 0 && found < 0; i--) {
            if (stack.get(i).a().getClass() == cls && !stack.get(i).a().isFinishing()) {
                found = i;
            }
        }
        if (found >= 0 && (task || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (stack.size() - 1 > found) {
                remove(stack.size() - 1, false);
            }
            if (singleTop || task) {
                newIntent(top(), intent);
                return;
            }
            remove(found, false);
        } else if (!stack.isEmpty() && top().a().getClass() == cls && singleTop) {
            newIntent(top(), intent);
            return;
        }
        Entry prev = stack.isEmpty() ? null : top();
        if (prev != null) {
            pause(prev);
        }
        Entry e = new Entry();
        if (requestCode >= 0) {
            e.caller = prev;
            e.request = intent;
        }
        e.c = Robolectric.buildActivity(cls, intent);
        stack.add(e);
        try {
            e.c.setup();
        } catch (RuntimeException ex) {
            stack.remove(e);
            if (prev != null) {
                resume(prev);
            }
            throw ex;
        }
        lastActivity = e.a();
        if (prev != null && stack.contains(prev) && !prev.stopped) {
            prev.c.saveInstanceState(new Bundle()).stop();
            prev.stopped = true;
        }
    }

    private void outside(Intent intent, int requestCode) {
        if (requestCode >= 0 && !stack.isEmpty()) {
            pendingCaller = top();
            pendingIntent = intent;
            pause(pendingCaller);
            return;
        }
        urls.add(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                ? intent.getData().toString() : intent.toString());
    }

    private void newIntent(Entry e, Intent intent) {
        pause(e);
        e.c.newIntent(intent);
        resume(e);
    }

    private void pause(Entry e) {
        if (e.resumed) {
            e.c.pause();
            e.resumed = false;
        }
    }

    private void resume(Entry e) {
        if (e.a().isFinishing()) {
            return;
        }
        if (e.stopped) {
            e.c.restart();
            e.stopped = false;
        }
        if (!e.resumed) {
            e.c.resume();
            if (!e.a().getWindow().getDecorView().isAttachedToWindow()) {
                e.c.visible();
            }
            e.c.topActivityResumed(true);
            e.resumed = true;
        }
    }

    private void remove(int i, boolean deliver) {
        Entry e = stack.remove(i);
        lastActivity = e.a();
        if (e == pendingCaller) {
            pendingCaller = null;
            pendingIntent = null;
        }
        if (i == stack.size()) {
            pause(e);
        }
        if (deliver && e.caller != null && stack.contains(e.caller)) {
            ShadowActivity s = shadowOf(e.a());
            shadowOf(e.caller.a()).receiveResult(e.request, s.getResultCode(), s.getResultIntent());
        }
        if (deliver && i == stack.size() && !stack.isEmpty() && pendingCaller != top()) {
            resume(top());
        }
        e.c.close();
    }

    // ---- the outside world ----

    /** Answers the pending startActivityForResult that went outside the app (e.g. a sign-in). */
    public void answerResult(int resultCode, Intent data) throws Exception {
        if (pendingCaller == null) {
            throw new IllegalStateException("no pending result");
        }
        act(() -> {
            Entry e = pendingCaller;
            Intent request = pendingIntent;
            pendingCaller = null;
            pendingIntent = null;
            shadowOf(e.a()).receiveResult(request, resultCode, data);
            if (stack.contains(e) && e == top()) {
                resume(e);
            }
        });
    }

    /** The intent of the pending outside request, or null. */
    public Intent pendingResult() {
        return pendingIntent;
    }

    // ---- user actions ----

    /** The n-th visible view (0 first) with this id: "name", "name#n", "android:name"; dialogs first. */
    public View find(String spec) {
        int n = 0;
        String name = spec;
        int hash = spec.lastIndexOf('#');
        if (hash > 0) {
            n = Integer.parseInt(spec.substring(hash + 1));
            name = spec.substring(0, hash);
        }
        Resources r = app.getResources();
        int id = name.startsWith("android:") ? r.getIdentifier(name.substring(8), "id", "android")
                : r.getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        if (pendingCaller != null) {
            throw new IllegalStateException("an outside screen is open: answer it or go back");
        }
        List<View> found = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            collect(d.getWindow().getDecorView(), id, found);
        }
        if (!stack.isEmpty()) {
            collect(top().a().getWindow().getDecorView(), id, found);
        }
        if (found.size() <= n) {
            throw new IllegalArgumentException("no visible view " + spec);
        }
        return found.get(n);
    }

    private void collect(View v, int id, List<View> out) {
        if (!visible(v)) {
            return;
        }
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, out);
            }
        }
    }

    private static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE && (!v.isLaidOut() || v.getWidth() > 0);
    }

    private View enabled(String id) {
        View v = find(id);
        if (!v.isEnabled()) {
            throw new IllegalStateException(id + " is disabled");
        }
        return v;
    }

    public void click(String id) throws Exception {
        act(() -> enabled(id).performClick());
    }

    public void longClick(String id) throws Exception {
        act(() -> enabled(id).performLongClick());
    }

    /** Puts a finger down on the view (press-and-hold controls); release() lifts it. */
    public void press(String id) throws Exception {
        act(() -> {
            View v = enabled(id);
            pressed.put(id, v);
            touch(v, MotionEvent.ACTION_DOWN);
        });
    }

    public void release(String id) throws Exception {
        act(() -> {
            View v = pressed.remove(id);
            touch(v != null ? v : find(id), MotionEvent.ACTION_UP);
        });
    }

    /** Drags a finger over the view from (x1, y1) to (x2, y2), given as fractions of its width and height. */
    public void drag(String id, float x1, float y1, float x2, float y2) throws Exception {
        act(() -> {
            View v = enabled(id);
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                float f = i / 10f;
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent ev = MotionEvent.obtain(t, t + 20 * i, action, v.getWidth() * (x1 + (x2 - x1) * f),
                        v.getHeight() * (y1 + (y2 - y1) * f), 0);
                v.dispatchTouchEvent(ev);
                ev.recycle();
            }
        });
    }

    /** Two fingers on the view's centre, a quarter of its width apart, move apart to factor times that (or together). */
    public void pinch(String id, float factor) throws Exception {
        act(() -> {
            View v = enabled(id);
            float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, d0 = v.getWidth() / 4f;
            MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
            for (int k = 0; k < 2; k++) {
                pp[k] = new MotionEvent.PointerProperties();
                pp[k].id = k;
                pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
                pc[k] = new MotionEvent.PointerCoords();
            }
            long t = SystemClock.uptimeMillis();
            int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            for (int i = 0; i <= 12; i++) {
                float d = d0 * (1 + (factor - 1) * Math.max(0, Math.min(9, i - 1)) / 9f) / 2;
                pc[0].x = cx - d;
                pc[1].x = cx + d;
                pc[0].y = pc[1].y = cy;
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                        : i == 11 ? MotionEvent.ACTION_POINTER_UP | second : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                int n = i == 0 || i == 12 ? 1 : 2;
                MotionEvent ev = MotionEvent.obtain(t, t + 20 * i, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
                v.dispatchTouchEvent(ev);
                ev.recycle();
            }
        });
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    public void type(String id, String text) throws Exception {
        act(() -> {
            View v = enabled(id);
            if (!(v instanceof EditText)) {
                throw new IllegalArgumentException(id + " is no text field");
            }
            EditText t = (EditText) v;
            t.requestFocus();
            t.setText(text);
            t.setSelection(t.getText().length());
        });
    }

    /** Picks the item at position of a list, grid or spinner. */
    public void pick(String listId, int position) throws Exception {
        act(() -> {
            AdapterView<?> av = adapterView(listId, position);
            if (av instanceof Spinner) {
                av.setSelection(position);
                return;
            }
            av.performItemClick(av.getChildAt(position - av.getFirstVisiblePosition()), position,
                    av.getAdapter().getItemId(position));
        });
    }

    /** Long-presses the item at position: the item long-click listener, else the context menu. */
    public void longPick(String listId, int position) throws Exception {
        act(() -> {
            AdapterView<?> av = adapterView(listId, position);
            View child = av.getChildAt(position - av.getFirstVisiblePosition());
            long itemId = av.getAdapter().getItemId(position);
            AdapterView.OnItemLongClickListener l = av.getOnItemLongClickListener();
            if ((l == null || !l.onItemLongClick(av, child, position, itemId)) && child != null) {
                av.showContextMenuForChild(child);
            }
        });
    }

    private AdapterView<?> adapterView(String id, int position) {
        View v = find(id);
        if (!(v instanceof AdapterView) || ((AdapterView<?>) v).getAdapter() == null) {
            throw new IllegalArgumentException(id + " is no list");
        }
        AdapterView<?> av = (AdapterView<?>) v;
        if (position < 0 || position >= av.getAdapter().getCount()) {
            throw new IllegalArgumentException(id + " has " + av.getAdapter().getCount() + " items");
        }
        return av;
    }

    /** Presses a button of the open dialog: "ok"/"positive", "cancel"/"negative", "neutral". */
    public void dialog(String button) throws Exception {
        int which;
        switch (button) {
            case "ok": case "positive": case "yes":
                which = DialogInterface.BUTTON_POSITIVE;
                break;
            case "cancel": case "negative": case "no":
                which = DialogInterface.BUTTON_NEGATIVE;
                break;
            case "neutral":
                which = DialogInterface.BUTTON_NEUTRAL;
                break;
            default:
                throw new IllegalArgumentException("dialog ok|cancel|neutral");
        }
        act(() -> {
            Button b = alert().getButton(which);
            if (b == null || !b.isShown()) {
                throw new IllegalStateException("the dialog has no " + button + " button");
            }
            b.performClick();
        });
    }

    /** Clicks the item at index in the open dialog's list. */
    public void dialogItem(int index) throws Exception {
        act(() -> {
            AlertDialog d = alert();
            ListView lv = d.getListView();
            if (lv == null || lv.getAdapter() == null) {
                throw new IllegalStateException("the dialog has no list");
            }
            if (index < 0 || index >= lv.getAdapter().getCount()) {
                throw new IllegalArgumentException("the dialog has " + lv.getAdapter().getCount() + " items");
            }
            lv.performItemClick(lv.getChildAt(index - lv.getFirstVisiblePosition()), index,
                    lv.getAdapter().getItemId(index));
        });
    }

    private AlertDialog alert() {
        Dialog d = dialog();
        if (!(d instanceof AlertDialog)) {
            throw new IllegalStateException("no dialog open");
        }
        return (AlertDialog) d;
    }

    /** The Back key: an open dialog, a pending outside screen, the activity's key handling. */
    public void back() throws Exception {
        act(() -> {
            if (pendingCaller != null && pendingCaller == top()) {
                Entry e = pendingCaller;
                Intent request = pendingIntent;
                pendingCaller = null;
                pendingIntent = null;
                shadowOf(e.a()).receiveResult(request, Activity.RESULT_CANCELED, null);
                resume(e);
                return;
            }
            Dialog d = dialog();
            if (d != null) {
                d.onBackPressed();
                return;
            }
            if (stack.isEmpty()) {
                throw new IllegalStateException("the app is closed");
            }
            Activity a = top().a();
            if (declares(a, "onKeyDown", int.class, KeyEvent.class) || declares(a, "onKeyUp", int.class, KeyEvent.class)
                    || declares(a, "dispatchKeyEvent", KeyEvent.class)) {
                long now = SystemClock.uptimeMillis();
                a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            } else if (!declares(a, "onBackPressed") && a.getFragmentManager().getBackStackEntryCount() > 0) {
                a.getFragmentManager().popBackStackImmediate();
            } else {
                a.onBackPressed();
            }
        });
    }

    private static boolean declares(Activity a, String name, Class<?>... params) {
        for (Class<?> c = a.getClass(); c != Activity.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod(name, params);
                return true;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return false;
    }

    /** Turns the phone: landscape to portrait and back. */
    public void rotate() throws Exception {
        act(() -> {
            boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
            // the screen in front turns now; those behind it are stopped and keep their views
            if (!stack.isEmpty()) {
                top().c.configurationChange();
                lastActivity = top().a();
            }
        });
    }

    /** Lets the given seconds pass while the app runs. */
    public void waitSeconds(double seconds) throws Exception {
        act(() -> {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            long real = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                long t = System.currentTimeMillis();
                looper.idleFor(Duration.ofMillis(Math.max(1, t - real)));
                real = t;
                follow();
            }
        });
    }

    /** Writes what the screen shows (activity and open dialog) as a PNG. */
    public void screenshot(String file) throws Exception {
        if (stack.isEmpty()) {
            throw new IllegalStateException("the app is closed");
        }
        View root = top().a().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            if ((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                c.drawARGB((int) (255 * d.getWindow().getAttributes().dimAmount), 0, 0, 0);
            }
            if (dv.getBackground() != null) {
                dv.getBackground().setBounds(0, 0, 0, 0);
                dv.getBackground().setBounds(0, 0, dv.getWidth(), dv.getHeight());
            }
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- the phone's camera and network ----

    /** Shows the phone's camera a QR code with this text: the screen's preview surface appears (once), then one
     *  preview frame (Y plane first) with the code goes to the screen's handler (getHandler().decodeFrame). */
    public void qr(String text) throws Exception {
        act(() -> {
            if (stack.isEmpty()) {
                throw new IllegalStateException("the app is closed");
            }
            Activity a = top().a();
            SurfaceView sv = surface(a.getWindow().getDecorView());
            if (sv == null) {
                throw new IllegalStateException("no camera preview on this screen");
            }
            if (surfaces.add(sv)) {
                ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
                    cb.surfaceCreated(h);
                }
            }
            Object handler = a.getClass().getMethod("getHandler").invoke(a);
            if (handler == null) {
                throw new IllegalStateException("the camera is not scanning");
            }
            int w = 320, hgt = 240;
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, hgt, hgt);
            byte[] yuv = new byte[w * hgt * 3 / 2];
            Arrays.fill(yuv, (byte) 128);
            for (int y = 0; y < hgt; y++) {
                for (int x = 0; x < w; x++) {
                    int mx = x - (w - m.getWidth()) / 2;
                    boolean dark = mx >= 0 && mx < m.getWidth() && y < m.getHeight() && m.get(mx, y);
                    yuv[y * w + x] = (byte) (dark ? 0 : 255);
                }
            }
            handler.getClass().getMethod("decodeFrame", byte[].class, int.class, int.class).invoke(handler, yuv, w, hgt);
        });
    }

    private static SurfaceView surface(View v) {
        if (v instanceof SurfaceView && visible(v)) {
            return (SurfaceView) v;
        }
        if (v instanceof ViewGroup && visible(v)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SurfaceView s = surface(((ViewGroup) v).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /** Puts the phone on Wi-Fi (true) or on the mobile network (false). */
    public void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ---- push messages and the status bar ----

    /** The messaging service's part on the phone: hands the cloud's queued push messages for the app's token to
     *  the service that the manifest names for com.google.firebase.MESSAGING_EVENT; answers how many. */
    public int push() throws Exception {
        int[] n = {0};
        act(() -> {
            List<Map<String, String>> messages = StandIns.cloud.takePushes(FirebaseMessaging.getInstance().getToken().getResult());
            if (messages.isEmpty()) {
                return;
            }
            ResolveInfo ri = app.getPackageManager().resolveService(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            if (ri == null) {
                throw new IllegalStateException("no messaging service in the manifest");
            }
            Class<? extends Service> cls = Class.forName(ri.serviceInfo.name, true, M7Host.class.getClassLoader())
                    .asSubclass(Service.class);
            org.robolectric.android.controller.ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
            for (Map<String, String> m : messages) {
                ((FirebaseMessagingService) sc.get()).onMessageReceived(new RemoteMessage(m));
                n[0]++;
            }
            sc.destroy();
        });
        return n[0];
    }

    /** The notifications in the status bar, newest last. */
    public StatusBarNotification[] notifications() {
        return notificationManager().getActiveNotifications();
    }

    /** Taps the n-th notification: its intent starts (an auto-cancel notification goes). */
    public void tapNotification(int index) throws Exception {
        act(() -> {
            StatusBarNotification[] all = notifications();
            if (index < 0 || index >= all.length) {
                throw new IllegalStateException("no notification " + index);
            }
            Notification n = all[index].getNotification();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                notificationManager().cancel(all[index].getTag(), all[index].getId());
            }
            start(shadowOf(n.contentIntent).getSavedIntent(), -1);
        });
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ---- sign-in stand-ins ----

    /** Answers the pending Google sign-in with an account (email, ID token). */
    public void google(String email, String token) throws Exception {
        answerResult(Activity.RESULT_OK, (Intent) stub(GOOGLE, "accountResult", email, token));
    }

    /** Cancels the pending Google sign-in. */
    public void googleCancel() throws Exception {
        answerResult(Activity.RESULT_CANCELED, null);
    }

    /** Answers the pending Amazon authorization with a user. */
    public void amazon(String id, String name, String email) throws Exception {
        act(() -> amazonAnswered(stub(AMAZON, "answer", id, name, email)));
    }

    /** Cancels the pending Amazon authorization. */
    public void amazonCancel() throws Exception {
        act(() -> amazonAnswered(stub(AMAZON, "cancel")));
    }

    private static void amazonAnswered(Object ok) {
        if (!Boolean.TRUE.equals(ok)) {
            throw new IllegalStateException("no pending Amazon sign-in");
        }
    }

    private static final String GOOGLE = "com.google.android.gms.auth.api.signin.GoogleSignIn";
    private static final String AMAZON = "com.amazon.identity.auth.device.api.authorization.AuthorizationManager";

    private static Object stub(String cls, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = Class.forName(cls, true, M7Host.class.getClassLoader()).getMethod(method, types);
        try {
            return m.invoke(null, (Object[]) args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    // ---- the screen as text ----

    /** Prints the screen. */
    public void show() {
        System.out.print(screen());
    }

    /** The screen as text; a new toast is part of it once. */
    public String screen() {
        return render(true);
    }

    private String render(boolean mark) {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) {
            sb.append("== the app is closed (launch starts it)\n");
        } else {
            Activity a = top().a();
            sb.append("== ").append(a.getClass().getSimpleName());
            if (a.getTitle() != null && a.getTitle().length() > 0) {
                sb.append(" \"").append(a.getTitle()).append('"');
            }
            if (stack.size() > 1) {
                StringBuilder s = new StringBuilder();
                for (Entry e : stack) {
                    s.append(s.length() > 0 ? " > " : "").append(e.a().getClass().getSimpleName());
                }
                sb.append("  (").append(s).append(')');
            }
            sb.append('\n');
            List<String> lines = new ArrayList<>();
            walk(a.getWindow().getDecorView(), lines, "  ");
            for (String l : lines) {
                sb.append(l).append('\n');
            }
            renderDialog(sb);
        }
        if (pendingIntent != null) {
            sb.append("pending outside screen: ").append(pendingIntent).append('\n');
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != shownToast) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            if (mark) {
                shownToast = t;
            }
        }
        StatusBarNotification[] all = notifications();
        for (int i = 0; i < all.length; i++) {
            Notification n = all[i].getNotification();
            NotificationChannel ch = notificationManager().getNotificationChannel(n.getChannelId());
            sb.append("notification ").append(i).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(n.number > 1 ? " (" + n.number + ")" : "")
                    .append(ch != null && ch.getSound() != null ? " [sound]" : "")
                    .append(ch != null && ch.shouldVibrate() ? " [vibrate]" : "").append('\n');
        }
        if (!urls.isEmpty()) {
            sb.append("urls: ").append(String.join("  ", urls)).append('\n');
        }
        return sb.toString();
    }

    private void renderDialog(StringBuilder sb) {
        Dialog d = dialog();
        if (d == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            ShadowAlertDialog s = shadowOf(ad);
            sb.append("dialog");
            if (s.getTitle() != null && s.getTitle().length() > 0) {
                sb.append(" \"").append(s.getTitle()).append('"');
            }
            if (s.getMessage() != null && s.getMessage().length() > 0) {
                sb.append(": ").append(oneLine(s.getMessage()));
            }
            sb.append('\n');
            String[] names = {"ok", "cancel", "neutral"};
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
            StringBuilder bs = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                Button b = ad.getButton(which[i]);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    bs.append(" [").append(names[i]).append(" \"").append(b.getText()).append("\"]");
                }
            }
            if (bs.length() > 0) {
                sb.append("  buttons:").append(bs).append('\n');
            }
            ListView lv = ad.getListView();
            if (lv != null && lv.getAdapter() != null) {
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    sb.append("  item ").append(i).append(": ").append(oneLine(String.valueOf(lv.getAdapter().getItem(i))))
                            .append(lv.isItemChecked(i) ? "  (x)" : "").append('\n');
                }
            }
            if (s.getView() != null) {
                walk(s.getView(), lines, "  ");
            }
        } else {
            ShadowDialog s = shadowOf(d);
            sb.append("dialog");
            if (s.getTitle() != null && s.getTitle().length() > 0) {
                sb.append(" \"").append(s.getTitle()).append('"');
            }
            sb.append('\n');
            walk(d.getWindow().getDecorView(), lines, "  ");
        }
        for (String l : lines) {
            sb.append(l).append('\n');
        }
    }

    /** The latest showing dialog of the top activity (or of no activity), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing()) {
                Activity owner = owner(d);
                if (owner == null || (!stack.isEmpty() && owner == top().a())) {
                    return d;
                }
            }
        }
        return null;
    }

    private static Activity owner(Dialog d) {
        if (d.getOwnerActivity() != null) {
            return d.getOwnerActivity();
        }
        for (Context c = d.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
        }
        return null;
    }

    private boolean progressShowing() {
        Dialog d = dialog();
        return d instanceof ProgressDialog;
    }

    private void walk(View v, List<String> out, String indent) {
        String id = idName(v);
        if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
            // the host's WebView lays out no page: its text is what the app loaded
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            String text = page != null ? page.data.replaceAll("<[^>]*>", " ") : ((WebView) v).getUrl();
            out.add(indent + describe(v, id) + " \"" + oneLine(text).replaceAll("\\s+", " ") + "\"");
            return;
        }
        if (!visible(v)) {
            return;
        }
        boolean appId = id != null && !id.startsWith("android:");
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            int count = av.getAdapter() == null ? 0 : av.getAdapter().getCount();
            out.add(indent + (id != null ? id + " " : "") + v.getClass().getSimpleName() + " " + count + " items");
            for (int i = 0; i < av.getChildCount(); i++) {
                List<String> parts = new ArrayList<>();
                walk(av.getChildAt(i), parts, "");
                out.add(indent + "  [" + (av.getFirstVisiblePosition() + i) + "] " + String.join("; ", parts));
            }
            return;
        }
        String line = null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            boolean text = t.getText() != null && t.getText().length() > 0;
            boolean hint = t.getHint() != null && t.getHint().length() > 0;
            if (text || hint || id != null) {
                line = describe(v, id) + " \"" + oneLine(t.getText()) + "\"" + (hint && !text ? " hint \"" + oneLine(t.getHint()) + "\"" : "");
            }
        } else if ((appId && !(v instanceof ViewGroup)) || (id != null && (v.isClickable() || v.isLongClickable()))) {
            line = describe(v, id);
        }
        if (line != null) {
            if (v instanceof CompoundButton) {
                line += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
                line += " " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
            }
            if (!v.isEnabled()) {
                line += " enabled=false";
            }
            out.add(indent + line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), out, indent);
            }
        }
    }

    private static String describe(View v, String id) {
        return (id != null ? id + " " : "") + v.getClass().getSimpleName();
    }

    private static String oneLine(CharSequence s) {
        return s == null ? "" : s.toString().replace('\n', ' ').trim();
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            Resources r = v.getResources();
            String e = r.getResourceEntryName(id);
            return "android".equals(r.getResourcePackageName(id)) ? "android:" + e : e;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // ---- background threads ----

    private static Set<Thread> threads() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        Thread[] all = new Thread[g.activeCount() + 32];
        int n = g.enumerate(all, true);
        return new HashSet<>(Arrays.asList(all).subList(0, n));
    }

    private boolean threadsBusy() {
        for (Thread t : threads()) {
            if (!baseline.contains(t) && t.isAlive() && t.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }
}
