// Stand-in for Login with Amazon's AuthorizeResult (login-with-amazon-sdk): carries the signed-in user.
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final User user;

    AuthorizeResult(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
