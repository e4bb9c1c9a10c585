// Stand-in for Login with Amazon's AuthorizationManager (login-with-amazon-sdk): keeps the pending request for the host to answer or cancel.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

public final class AuthorizationManager {
    private static AuthorizeRequest pendingRequest;

    private AuthorizationManager() {
    }

    /**
     * Unlike Login with Amazon, which starts the sign-in flow, this only stores the request until
     * answer or cancel ends it.
     */
    public static void authorize(AuthorizeRequest request) {
        pendingRequest = request;
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }

    public static boolean answer(String userId, String name, String email) {
        final AuthorizeResult result = new AuthorizeResult(new User(userId, name, email));
        final RequestContext rc = takePending();
        if (rc == null) {
            return false;
        }
        rc.deliver(new Runnable() {
            @Override
            public void run() {
                if (rc.getListener() != null) {
                    rc.getListener().onSuccess(result);
                }
            }
        });
        return true;
    }

    public static boolean cancel() {
        final RequestContext rc = takePending();
        if (rc == null) {
            return false;
        }
        rc.deliver(new Runnable() {
            @Override
            public void run() {
                if (rc.getListener() != null) {
                    rc.getListener().onCancel(new AuthCancellation());
                }
            }
        });
        return true;
    }

    private static RequestContext takePending() {
        AuthorizeRequest request = pendingRequest;
        pendingRequest = null;
        return request == null ? null : request.requestContext;
    }
}
