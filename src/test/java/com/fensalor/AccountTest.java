/*
 * Drives the sign-in, sign-up, forgot-password and profile screens end to end under Robolectric,
 * using accounts created through userApi(). It checks toasts, saved login state and which activity
 * is started next. Requests finish on other threads, so the helpers poll with waitFor.
 * waitForScreen waits until the fragment in the container has the wanted type and already has a
 * view, and waitForStarted waits for a started activity whose class name matches.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.fensalor.manager.LoginManager;
import com.fensalor.model.User;
import com.fensalor.service.FusedLocationService;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.ui.activity.SignInSignUpActivity;
import com.fensalor.ui.fragment.ForgotPasswordFragment;
import com.fensalor.ui.fragment.ProfileFragment;
import com.fensalor.ui.fragment.SignUpFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class AccountTest extends AppTestBase {

    /**
     * Returns the fragment currently in the activity's container, or null when the container is
     * empty.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View waitForScreen(final FragmentActivity activity, final Class<?> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is checked as well, because a fragment can sit in the manager before
                // its onCreateView has run.
                return type.isInstance(shown(activity)) && shown(activity).getView() != null;
            }
        });
        return shown(activity).getView();
    }

    private static void waitForStarted(final Class<?> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.content.Intent started = nextStartedActivity();
                // Comparing only the component's class name ignores the intent's other fields,
                // such as the flags that clear the back stack.
                return started != null && type.getName().equals(started.getComponent().getClassName());
            }
        });
    }

    @Test
    public void signUpSavesTheNewUserAndOpensHome() throws Exception {
        SignInSignUpActivity activity = Robolectric.buildActivity(SignInSignUpActivity.class).setup().get();
        // The sign-up button found among the activity's views switches the container to
        // SignUpFragment.
        activity.findViewById(R.id.btn_sign_up).performClick();
        View root = waitForScreen(activity, SignUpFragment.class);
        type(root, R.id.et_first_name, "Grace");
        type(root, R.id.et_last_name, "Hopper");
        type(root, R.id.et_email, "grace@example.com");
        type(root, R.id.et_password, "cobol");
        // root is SignUpFragment's view, so this clicks that screen's own button, which sends the
        // registration.
        root.findViewById(R.id.btn_sign_up).performClick();

        // In signIn, home is opened only after the user and the email are saved, so once it has
        // started the assertions below can read both.
        waitForStarted(HomeActivity.class);
        assertEquals("Grace", LoginManager.getInstance(app).getUser().getFirstName());
        assertEquals("grace@example.com", LoginManager.getInstance(app).getEmail());
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsTheServersMessageForAWrongPassword() throws Exception {
        // The account is registered directly through the API so the sign-in attempts below have
        // something to check against. blockingFirst waits for the server's answer.
        userApi().registration("Ada", "Lovelace", "ada@example.com", "secret").blockingFirst();
        View root = Robolectric.buildActivity(SignInSignUpActivity.class).setup().get().findViewById(R.id.container);

        type(root, R.id.et_email, "ada@example.com");
        root.findViewById(R.id.btn_sign_in).performClick();
        // With only the email filled in, the fragment refuses locally, so the toast is already
        // there and no wait is needed.
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast());

        type(root, R.id.et_password, "wrong");
        root.findViewById(R.id.btn_sign_in).performClick();
        // A wrong password does reach the server. The server's message is shown, and no user is
        // saved.
        waitForToast("Invalid email or password");
        assertFalse(LoginManager.getInstance(app).isUserLoggedIn());

        type(root, R.id.et_password, "secret");
        root.findViewById(R.id.btn_sign_in).performClick();
        waitForStarted(HomeActivity.class);
        assertEquals("ada@example.com", LoginManager.getInstance(app).getUser().getEmail());
    }

    @Test
    public void launchesAreDroppedWhileATransitionRuns() throws Exception {
        SignInSignUpActivity activity = Robolectric.buildActivity(SignInSignUpActivity.class).setup().get();
        Fragment signIn = shown(activity);
        // A non-zero nextAnim makes TransitionFragment build and return the animation instead of
        // null. That animation's events go to the activity as a real transaction's would.
        Animation animation = signIn.onCreateAnimation(0, false, R.anim.trans_left_out);
        // The first getTransformation call starts the animation at time 0, which fires
        // onTransitionStarted.
        animation.getTransformation(0, new Transformation());
        activity.launchForgotPasswordFragment();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A launch made while the transition runs is expected to be dropped, so after the looper
        // idles the same sign-in fragment is still shown.
        assertSame(signIn, shown(activity));

        // The time 1000 is taken to be past the animation's end, which fires onTransitionEnded, so
        // the same launch then goes through.
        animation.getTransformation(1000, new Transformation());
        activity.launchForgotPasswordFragment();
        waitForScreen(activity, ForgotPasswordFragment.class);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        userApi().registration("Ada", "Lovelace", "ada@example.com", "secret").blockingFirst();
        SignInSignUpActivity activity = Robolectric.buildActivity(SignInSignUpActivity.class).setup().get();
        activity.findViewById(R.id.btn_forgot_password).performClick();
        View root = waitForScreen(activity, ForgotPasswordFragment.class);

        // An unregistered email gets the server's refusal as a toast, while the registered email
        // gets the server's confirmation.
        type(root, R.id.et_email, "nobody@example.com");
        root.findViewById(R.id.btnSend).performClick();
        waitForToast("No account for this email");

        type(root, R.id.et_email, "ada@example.com");
        root.findViewById(R.id.btnSend).performClick();
        waitForToast("Password reset instructions were sent to ada@example.com");
    }

    @Test
    public void profileLoadsSavesChangesPasswordAndSignsOut() throws Exception {
        final User user = signedInUser("ada@example.com", "secret");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The location service is created now so that the sign-out at the end can be checked for
        // stopping it.
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        // The action bar's home item is expected to open the profile screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        final View root = waitForScreen(activity, ProfileFragment.class);
        // The form is filled only when the profile request returns, so the email field is polled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(root, R.id.et_email).equals("ada@example.com");
            }
        });
        assertEquals("Lovelace", text(root, R.id.et_last_name));

        type(root, R.id.et_first_name, "Augusta");
        type(root, R.id.et_mobile, "555-0100");
        root.findViewById(R.id.btnSave).performClick();
        waitForToast("Profile updated");
        User saved = LoginManager.getInstance(app).getUser();
        assertEquals("Augusta", saved.getFirstName());
        // The mobile number is read back from the server's profile, not from the screen, which
        // shows that the save reached the server.
        assertEquals("555-0100", userApi().getProfile(user.getUserId()).blockingFirst()
                .getAsJsonObject("data").get("mobile").getAsString());

        root.findViewById(R.id.btn_change_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSend).performClick();
        // An empty change-password form is refused locally, so the toast is immediate.
        assertEquals("Password field is Empty", ShadowToast.getTextOfLatestToast());
        type(dialog.findViewById(android.R.id.content), R.id.et_current_password, "wrong");
        type(dialog.findViewById(android.R.id.content), R.id.et_new_password, "better");
        dialog.findViewById(R.id.btnSend).performClick();
        // A wrong current password is rejected by the server, and its message is shown.
        waitForToast("The current password is wrong");
        type(dialog.findViewById(android.R.id.content), R.id.et_current_password, "secret");
        dialog.findViewById(R.id.btnSend).performClick();
        waitForToast("Password changed");
        // Logging in through the API afterwards shows that the old password no longer works and
        // the new one does.
        assertEquals("FAIL", userApi().login("ada@example.com", "secret").blockingFirst().get("status").getAsString());
        assertEquals("OK", userApi().login("ada@example.com", "better").blockingFirst().get("status").getAsString());

        root.findViewById(R.id.btn_sign_out).performClick();
        waitForStarted(SignInSignUpActivity.class);
        assertNull(LoginManager.getInstance(app).getUser());
        // Signing out clears the saved user, returns to the sign-in activity and makes the
        // location service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
