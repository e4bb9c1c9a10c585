// Stand-in for Login with Amazon's User (login-with-amazon-sdk): the id, name and email the host answered with.
package com.amazon.identity.auth.device.api.authorization;

public class User {
    private final String userId;
    private final String userName;
    private final String userEmail;

    User(String userId, String userName, String userEmail) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }
}
