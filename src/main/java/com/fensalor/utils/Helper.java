/*
 * Wraps one activity for screen feedback: short toasts, a single non-cancelable progress dialog,
 * keyboard hiding, and RxJava requests whose answers are judged by their status field. request
 * shows the dialog before it subscribes, and both the answer callback and the error callback
 * dismiss it before anything else, so the dialog closes with the first answer or error.
 */
package com.fensalor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fensalor.R;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Screen helpers: a short toast, one progress dialog at a time, hiding the keyboard and sending a
 * request to the app's server.
 */
public class Helper {

    private final Activity activity;
    private ProgressDialog progressDialog;

    public Helper(Activity activity) {
        this.activity = activity;
    }

    public void showSToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closing any dialog that is still showing first means two overlapping calls leave one dialog
     * on screen, not a stranded one.
     */
    public void showProgressDialog(String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // The Back key cannot close it, so only dismissProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the dialog was already hidden, so the next show starts
        // from a new dialog.
        progressDialog = null;
    }

    public void hideKeyboard() {
        // When nothing has focus there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sends the request behind a progress dialog. An answer with status "OK" goes to onOk; any
     * other answer shows the server's message, and a failed request a generic one.
     */
    public void request(Observable<JsonObject> request, final Consumer<JsonObject> onOk) {
        showProgressDialog("Please wait...");
        // The work runs on a new thread, and results come back on the main thread, where dialogs
        // and toasts may be touched.
        request.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Exception {
                        dismissProgressDialog();
                        // The dialog is dismissed even when the activity is finishing. Only onOk
                        // and the toast are skipped in that case.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Calling equals on the literal tolerates a null string. For example, an
                        // answer of {"status":"FAIL","message":"Invalid email or password"} skips
                        // onOk and shows that message.
                        if ("OK".equals(response.get("status").getAsString())) {
                            onOk.accept(response);
                        } else {
                            showSToast(response.get("message").getAsString());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        dismissProgressDialog();
                        // LogUtils logs a null message as the text null.
                        LogUtils.e("Helper", throwable.getMessage());
                        if (!activity.isFinishing()) {
                            showSToast(activity.getString(R.string.something_went_wrong));
                        }
                    }
                });
    }
}
