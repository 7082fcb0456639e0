package com.fensalor.ui.fragment;

import android.widget.Toast;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.model.User;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.utils.ConnectionDetector;
import com.fensalor.utils.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * Base of the fragments that SignInSignUpActivity hosts. The hosting activity is the
 * interaction listener.
 */
public abstract class SignInSignUpBaseFragment extends TransitionFragment<SignInSignUpBaseFragment.FragmentInteractionListener> {

    public enum FragmentId {
        SIGN_IN_FRAGMENT,
        SIGN_UP_FRAGMENT,
        FORGOT_PASSWORD_FRAGMENT
    }

    public interface FragmentInteractionListener extends TransitionCallbacks {

        void launchSignInFragment();

        void launchSignUpFragment();

        void launchForgotPasswordFragment();
    }

    public abstract FragmentId getFragmentId();

    /**
     * Sends a sign-in or sign-up request. On "OK" the returned user and the email are saved and
     * the home screen opens; otherwise the server's message is shown.
     */
    protected void signIn(Observable<JsonObject> request, final String email, Helper helper) {
        helper.request(request, new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject response) {
                User user = new Gson().fromJson(response.get("data"), User.class);
                LoginManager.getInstance(getActivity()).saveUser(user);
                LoginManager.getInstance(getActivity()).saveEmail(email);
                HomeActivity.startInstanceWithBackStackCleared(getActivity());
            }
        });
    }

    /**
     * False, with a message, when offline.
     */
    protected boolean checkConnection() {
        if (!ConnectionDetector.isConnectedToNet(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
