// Stand-in for Login with Amazon's Listener (login-with-amazon-sdk): the success/error callback pair.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
