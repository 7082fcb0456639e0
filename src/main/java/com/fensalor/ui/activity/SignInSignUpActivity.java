/*
 * Hosts the sign-in, sign-up and forgot-password screens in one container, opening on sign-in.
 * Fragments call the launch methods through the listener interface. Each launch is skipped while
 * the activity is stopped or while a fragment transition is running, as reported through the
 * onTransition callbacks. Sign-in is the root with no back-stack entry; the other two are pushed
 * with slide animations so Back returns to the screen beneath.
 */
package com.fensalor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.fensalor.R;
import com.fensalor.ui.fragment.ForgotPasswordFragment;
import com.fensalor.ui.fragment.SignInFragment;
import com.fensalor.ui.fragment.SignInSignUpBaseFragment;
import com.fensalor.ui.fragment.SignUpFragment;
import com.uxcam.UXCam;

public class SignInSignUpActivity extends AppCompatActivity implements SignInSignUpBaseFragment.FragmentInteractionListener {

    /**
     * Starts this screen as the root of a new task, finishing every activity already in it, so
     * Back cannot return to earlier screens.
     */
    public static void startInstanceWithBackStackCleared(Context context) {
        Intent intent = new Intent(context, SignInSignUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * True between onStop and onResume, when committing a fragment transaction would throw.
     */
    private boolean blnOnStopState = false;
    private boolean allowTransection = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_sign_up);

        UXCam.startWithKey("YOUR_UXCAM_KEY");

        launchSignInFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        blnOnStopState = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        blnOnStopState = true;
    }

    /**
     * False while a transition is started or repeating and true once it ends or is cancelled, so a
     * tap during an animation cannot stack a second screen.
     */
    @Override
    public void onTransitionStarted() {
        allowTransection = false;
    }

    @Override
    public void onTransitionCancel() {
        allowTransection = true;
    }

    @Override
    public void onTransitionEnded() {
        allowTransection = true;
    }

    @Override
    public void onTransitionRepeated() {
        allowTransection = false;
    }

    @Override
    public void launchSignInFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The tag check keeps a sign-in fragment restored on recreation from being replaced by a
        // second copy.
        if(fm.findFragmentByTag(SignInSignUpBaseFragment.FragmentId.SIGN_IN_FRAGMENT.name()) == null && !blnOnStopState && allowTransection) {
            SignInFragment signInFragment = SignInFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, signInFragment, SignInSignUpBaseFragment.FragmentId.SIGN_IN_FRAGMENT.name());
            transaction.commit();
        }
    }

    @Override
    public void launchSignUpFragment() {
        if(!blnOnStopState && allowTransection) {
            SignUpFragment signUpFragment = SignUpFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //Set animation for transaction
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out);
            // Added to the back stack under the fragment's id name, so Back pops to sign-in with
            // the reverse animation pair.
            transaction.replace(R.id.container, signUpFragment, SignInSignUpBaseFragment.FragmentId.SIGN_UP_FRAGMENT.name()).addToBackStack(signUpFragment.getFragmentId().name());
            transaction.commit();
        }
    }

    @Override
    public void launchForgotPasswordFragment() {
        if(!blnOnStopState && allowTransection) {
            ForgotPasswordFragment forgotPasswordFragment = ForgotPasswordFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //Set animation for transaction
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out);
            transaction.replace(R.id.container, forgotPasswordFragment, SignInSignUpBaseFragment.FragmentId.FORGOT_PASSWORD_FRAGMENT.name()).addToBackStack(forgotPasswordFragment.getFragmentId().name());
            transaction.commit();
        }
    }
}
