/*
 * Checks where the splash screen routes: to sign-in while no user is saved, then to home once
 * signedInUser has registered and saved one, reading each target from the next started activity.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;

import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.ui.activity.SignInSignUpActivity;
import com.fensalor.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartRoutingTest extends AppTestBase {

    @Test
    public void splashOpensSignInWithoutUserAndHomeWithOne() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(SignInSignUpActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        signedInUser("ada@example.com", "secret");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
