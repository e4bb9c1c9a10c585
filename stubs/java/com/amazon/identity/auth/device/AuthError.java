// Stand-in for Login with Amazon's AuthError (login-with-amazon-sdk): an error with its message.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
