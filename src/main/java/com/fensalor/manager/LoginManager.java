/*
 * Keeps the signed-in user in memory and mirrors it to Preferences as Gson JSON under KEY_USER,
 * reading it back once when the singleton is built so a session survives restarts. isUserLoggedIn
 * only tests that field. The saved email uses its own key and survives logoutUser, which clears
 * only the user.
 */
package com.fensalor.manager;

import android.content.Context;

import com.fensalor.model.User;
import com.google.gson.Gson;

public class LoginManager {

    private static LoginManager Instance;
    private Preferences preferences;
    private User user;

    private LoginManager(Context context) {

        this.preferences = Preferences.getInstance(context);

        // Get the locally saved user information
        String userJSON = preferences.getString(Preferences.Key.KEY_USER, null);
        // A missing key gives null, which means logged out.
        user = userJSON != null ? new Gson().fromJson(userJSON, User.class) : null;
    }

    public synchronized static LoginManager getInstance(Context context) {

        if (Instance == null) {
            Instance = new LoginManager(context.getApplicationContext());
        }
        return Instance;
    }

    public boolean isUserLoggedIn() {
        return user != null;
    }

    public User getUser() {
        return user;
    }

    public void saveUser(User user) {
        this.user = user;
        preferences.putString(Preferences.Key.KEY_USER, new Gson().toJson(user));
    }

    public String getEmail() {
        return preferences.getString(Preferences.Key.KEY_EMAIL,"");
    }

    public void saveEmail(String email) {
        preferences.putString(Preferences.Key.KEY_EMAIL, email);
    }

    public void logoutUser() {
        user = null;
        preferences.remove(Preferences.Key.KEY_USER);
    }
}
