// Stand-in for Login with Amazon's RequestContext (login-with-amazon-sdk): holds the listener and delivers results while its fragment is resumed.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {
    private final Fragment fragment;
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private AuthorizeListener listener;

    private RequestContext(Fragment fragment) {
        this.fragment = fragment;
    }

    public static RequestContext create(Fragment fragment) {
        return new RequestContext(fragment);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    public void deliver(final Runnable result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pending.add(result);
                if (fragment.isResumed()) {
                    onResume();
                }
            }
        });
    }

    public void onResume() {
        List<Runnable> results = new ArrayList<Runnable>(pending);
        pending.clear();
        for (Runnable r : results) {
            r.run();
        }
    }
}
