// Stand-in for Login with Amazon's ProfileScope (login-with-amazon-sdk): the profile scope of a request.
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope {
    private ProfileScope() {
    }

    public static ProfileScope profile() {
        return new ProfileScope();
    }
}
