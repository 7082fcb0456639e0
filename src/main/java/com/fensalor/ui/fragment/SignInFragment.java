/*
 * Sign-in screen. It prefills the email that LoginManager has stored and checks that both fields
 * are filled and that checkConnection passes. It then hands the login Observable, the email and
 * the Helper to the inherited signIn. The sign-up and forgot-password buttons only ask the host,
 * through interactionListener, to switch fragments.
 */
package com.fensalor.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.net.api.UserAPI;
import com.fensalor.net.http.RestClient;
import com.fensalor.utils.Helper;

/**
 * Sign in with email and password.
 */
public class SignInFragment extends SignInSignUpBaseFragment {

    private EditText etEmail, etPassword;
    private Helper helper;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.SIGN_IN_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_sign_in, container, false);
            helper = new Helper(getActivity());
            etEmail = (EditText) root.findViewById(R.id.et_email);
            etPassword = (EditText) root.findViewById(R.id.et_password);
            // The prefill happens once, when the view is built, so a later change to the stored
            // email does not appear on a kept root.
            etEmail.setText(LoginManager.getInstance(getActivity()).getEmail());

            root.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = etEmail.getText().toString().trim();
                    // The email is trimmed but the password is not, so spaces in it are sent as
                    // typed; a password of spaces alone passes the empty check.
                    String password = etPassword.getText().toString();
                    if (email.isEmpty() || password.isEmpty()) {
                        helper.showSToast("Please enter email and password");
                    } else if (checkConnection()) {
                        helper.hideKeyboard();
                        signIn(RestClient.createRetrofitService(UserAPI.class, getActivity()).login(email, password), email, helper);
                    }
                }
            });
            root.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interactionListener.launchSignUpFragment();
                }
            });
            root.findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interactionListener.launchForgotPasswordFragment();
                }
            });
        }
        return root;
    }
}
