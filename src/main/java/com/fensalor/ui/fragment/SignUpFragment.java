/*
 * Shows a sign-up form whose button checks that all four fields are filled and that the device is
 * online before it sends a registration request. The request goes through the base class's signIn,
 * so a successful registration saves the returned user and the email and opens the home screen,
 * just as a sign-in does. The view and its widgets are built only once and kept in root, so a
 * later onCreateView call returns the same form, with whatever was typed, instead of inflating a
 * new one.
 */
package com.fensalor.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fensalor.R;
import com.fensalor.net.api.UserAPI;
import com.fensalor.net.http.RestClient;
import com.fensalor.utils.Helper;

/**
 * Creates an account; the new user is then signed in.
 */
public class SignUpFragment extends SignInSignUpBaseFragment {

    /**
     * These are bound once while the view is built, and the click listener reads their current
     * text each time it runs.
     */
    private EditText etFirstName, etLastName, etEmail, etPassword;
    /**
     * It is created together with the view, so its progress dialog and toasts belong to the
     * activity this fragment was attached to when the form was built.
     */
    private Helper helper;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.SIGN_UP_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root keeps its value after the first call, so later calls skip inflation and return the
        // existing form.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_sign_up, container, false);
            helper = new Helper(getActivity());
            etFirstName = (EditText) root.findViewById(R.id.et_first_name);
            etLastName = (EditText) root.findViewById(R.id.et_last_name);
            etEmail = (EditText) root.findViewById(R.id.et_email);
            etPassword = (EditText) root.findViewById(R.id.et_password);

            root.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Names and email are trimmed, so a field holding only spaces counts as empty.
                    // The password is kept as typed, so a password made only of spaces still
                    // passes the check below.
                    String firstName = etFirstName.getText().toString().trim();
                    String lastName = etLastName.getText().toString().trim();
                    String email = etEmail.getText().toString().trim();
                    String password = etPassword.getText().toString();
                    if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty()) {
                        helper.showSToast("Please fill in every field");
                    } else if (checkConnection()) {
                        // The keyboard is hidden before the progress dialog appears, so the dialog
                        // is not half covered by it.
                        helper.hideKeyboard();
                        // The trimmed email is passed on because it is the value that signIn saves
                        // on success.
                        signIn(RestClient.createRetrofitService(UserAPI.class, getActivity())
                                .registration(firstName, lastName, email, password), email, helper);
                    }
                }
            });
        }
        return root;
    }
}
