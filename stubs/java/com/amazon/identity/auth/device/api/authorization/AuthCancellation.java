// Stand-in for Login with Amazon's AuthCancellation (login-with-amazon-sdk): an authorization the user cancelled.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    AuthCancellation() {
    }
}
