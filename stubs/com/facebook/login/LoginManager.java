// Stand-in for Facebook Login: nobody signs in with it here, so signing out has nothing to undo.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
