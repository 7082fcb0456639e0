/*
 * Entry screen with no layout. It records a Mixpanel event, routes to home when LoginManager
 * reports a saved user and to sign-in otherwise, then finishes itself so Back does not return
 * here.
 */
package com.fensalor.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fensalor.manager.LoginManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * The launcher: opens the home screen for a saved user, else the sign-in screen.
 */
public class SplashActivity extends AppCompatActivity {

    public static MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        mixpanel.track("SplashActivity Screen");

        if (LoginManager.getInstance(this).isUserLoggedIn()) {
            HomeActivity.startInstanceWithBackStackCleared(this);
        } else {
            SignInSignUpActivity.startInstanceWithBackStackCleared(this);
        }
        finish();
    }
}
