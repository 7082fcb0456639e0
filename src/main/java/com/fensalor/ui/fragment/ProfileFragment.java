/*
 * Profile screen. Once the toolbar is set, and only when online, it loads the user from the
 * server, fills the four fields and stores the returned user through LoginManager. Save sends the
 * edited fields as text request bodies and handles the reply the same way. The change-password
 * dialog posts the current and new passwords. Sign out clears the stored user, broadcasts "logout"
 * locally and starts the sign-in flow.
 */
package com.fensalor.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.model.User;
import com.fensalor.net.api.UserAPI;
import com.fensalor.net.http.RestClient;
import com.fensalor.ui.activity.SignInSignUpActivity;
import com.fensalor.utils.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.functions.Consumer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The user's profile: loaded from the server, edited and saved; change password and sign out.
 */
public class ProfileFragment extends HomeBaseFragment {

    private EditText etFirstName, etLastName, etEmail, etMobile;
    private Helper helper;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.PROFILE_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per fragment instance; a kept root keeps its listeners and any typed values.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);
            helper = new Helper(getActivity());
            etFirstName = (EditText) root.findViewById(R.id.et_first_name);
            etLastName = (EditText) root.findViewById(R.id.et_last_name);
            etEmail = (EditText) root.findViewById(R.id.et_email);
            etMobile = (EditText) root.findViewById(R.id.et_mobile);

            root.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        saveProfile();
                    }
                }
            });
            root.findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangePasswordDialog();
                }
            });
            root.findViewById(R.id.btn_sign_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored user is cleared before the sign-in screen starts, so a later
                    // launch routes to sign-in.
                    LoginManager.getInstance(getActivity()).logoutUser();
                    // FusedLocationService stops itself on this broadcast.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("logout"));
                    SignInSignUpActivity.startInstanceWithBackStackCleared(getActivity());
                }
            });
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolbar("Profile");
        // Loading waits until the view fields exist, since showUser writes into them. When
        // offline, no request is made and the fields are left unfilled by the server.
        if (isOnline()) {
            loadProfile();
        }
    }

    /**
     * Reads the stored user on every call; getUser() is assumed non-null while this screen is
     * shown.
     */
    private String userId() {
        return LoginManager.getInstance(getActivity()).getUser().getUserId();
    }

    /**
     * Used by both loading and saving, so both keep the stored copy and the form in step with the
     * server's data object. It only touches the views when called, which happens after
     * onCreateView.
     */
    private final Consumer<JsonObject> showUser = new Consumer<JsonObject>() {
        @Override
        public void accept(JsonObject response) {
            User user = new Gson().fromJson(response.get("data"), User.class);
            LoginManager.getInstance(getActivity()).saveUser(user);
            etFirstName.setText(user.getFirstName());
            etLastName.setText(user.getLastName());
            etEmail.setText(user.getEmail());
            etMobile.setText(user.getMobile());
        }
    };

    private void loadProfile() {
        helper.request(RestClient.createRetrofitService(UserAPI.class, getActivity()).getProfile(userId()), showUser);
    }

    /**
     * Each text field becomes a plain-text request body holding its trimmed value, the part type
     * the editProfile call takes.
     */
    private static RequestBody text(EditText editText) {
        return RequestBody.create(MediaType.parse("text/plain"), editText.getText().toString().trim());
    }

    /**
     * No image is picked here, so the image part is left out.
     */
    private void saveProfile() {
        helper.hideKeyboard();
        // The part order is user id, first name, last name, mobile, email, image; mobile comes
        // before email here. Any change must follow the editProfile parameter order.
        helper.request(RestClient.createRetrofitService(UserAPI.class, getActivity())
                .editProfile(RequestBody.create(MediaType.parse("text/plain"), userId()),
                        text(etFirstName), text(etLastName), text(etMobile), text(etEmail), null),
                new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Exception {
                        // Refreshes the stored user and the fields from the server's answer first,
                        // then shows its message.
                        showUser.accept(response);
                        helper.showSToast(response.get("message").getAsString());
                    }
                });
    }

    private void showChangePasswordDialog() {
        // Tapping outside the dialog or the close image cancels it. Otherwise it is dismissed only
        // after the server replies.
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_password);
        dialog.setCanceledOnTouchOutside(true);

        final EditText etCurrent = (EditText) dialog.findViewById(R.id.et_current_password);
        final EditText etNew = (EditText) dialog.findViewById(R.id.et_new_password);
        dialog.findViewById(R.id.imageView_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passwords are not trimmed, so leading or trailing spaces are sent as typed; only
                // emptiness is checked.
                String current = etCurrent.getText().toString();
                String newPassword = etNew.getText().toString();
                if (current.isEmpty() || newPassword.isEmpty()) {
                    helper.showSToast("Password field is Empty");
                } else if (isOnline()) {
                    helper.request(RestClient.createRetrofitService(UserAPI.class, getActivity())
                            .changePassword(userId(), current, newPassword), new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject response) {
                            helper.showSToast(response.get("message").getAsString());
                            // Closing here rather than on click keeps the typed passwords in place
                            // until the server has answered.
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        dialog.show();
    }
}
