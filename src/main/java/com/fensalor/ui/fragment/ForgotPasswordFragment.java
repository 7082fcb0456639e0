/*
 * Screen in the sign-in flow that takes an email, checks that it is non-empty and that
 * checkConnection passes, then sends it to the server's forgot-password call through
 * Helper.request. The message field of the JSON reply is shown as a toast.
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
import com.google.gson.JsonObject;

import io.reactivex.functions.Consumer;

/**
 * Asks the server to reset the password of an email, and shows its answer.
 */
public class ForgotPasswordFragment extends SignInSignUpBaseFragment {

    private EditText etEmail;
    private Helper helper;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.FORGOT_PASSWORD_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root is kept in the fragment across view recreation, such as a return from the back
        // stack, so the layout, Helper and listeners are built only on first creation.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_password, container, false);
            helper = new Helper(getActivity());
            etEmail = (EditText) root.findViewById(R.id.et_email);
            root.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimming makes an email of spaces alone count as empty. The format is not
                    // checked here; the server judges it.
                    String email = etEmail.getText().toString().trim();
                    if (email.isEmpty()) {
                        helper.showSToast("Please enter your email");
                    } else if (checkConnection()) {
                        helper.hideKeyboard();
                        sendRequest(email);
                    }
                }
            });
        }
        return root;
    }

    private void sendRequest(String email) {
        helper.request(RestClient.createRetrofitService(UserAPI.class, getActivity()).forgetPassword(email),
                new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) {
                        // Shows the server's message text and leaves the screen open.
                        helper.showSToast(response.get("message").getAsString());
                    }
                });
    }
}
