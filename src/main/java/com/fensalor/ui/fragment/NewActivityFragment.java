/*
 * Form for adding an activity: name, address, details, and start and end times that both begin at
 * the current time. The time fields open a 24-hour picker. Save checks the name and connectivity,
 * then posts the form with today's date and the last stored coordinates, toasts the server message
 * and pops back to the previous screen.
 */
package com.fensalor.ui.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.manager.Preferences;
import com.fensalor.net.api.ActivitesApi;
import com.fensalor.net.http.RestClient;
import com.fensalor.utils.Helper;
import com.google.gson.JsonObject;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Adds an activity by hand for today, at the current location.
 */
public class NewActivityFragment extends HomeBaseFragment {

    private EditText etActivityName, etAddress, etDetails;
    private TextView tvStartTime, tvEndTime;
    private Helper helper;

    public static NewActivityFragment newInstance() {
        return new NewActivityFragment();
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.ACTIVITY_NEW_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept root skips re-inflation, so typed values and chosen times survive a return from
        // the back stack.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_new_activity, container, false);
            helper = new Helper(getActivity());
            etActivityName = (EditText) root.findViewById(R.id.etActivityName);
            etAddress = (EditText) root.findViewById(R.id.etAddress);
            etDetails = (EditText) root.findViewById(R.id.etDetails);
            tvStartTime = (TextView) root.findViewById(R.id.tvStartTime);
            tvEndTime = (TextView) root.findViewById(R.id.tvEndTime);
            // Both times start at the same instant to the second, for example 14:05:37, in the
            // same HH:mm:ss form the picker writes.
            String now = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            tvStartTime.setText(now);
            tvEndTime.setText(now);
            // One listener serves both fields; it writes into whichever view was clicked.
            tvStartTime.setOnClickListener(timePicker);
            tvEndTime.setOnClickListener(timePicker);
            root.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (etActivityName.getText().toString().trim().isEmpty()) {
                        helper.showSToast("Name field is Empty");
                    } else if (isOnline()) {
                        postActivity();
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolbar("New activity");
    }

    /**
     * Opens at the current time in 24-hour mode and writes the chosen time as HH:mm:00.
     */
    private final View.OnClickListener timePicker = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The dialog opens at the device's current hour and minute, not at the time already
            // shown in the field.
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                    ((TextView) view).setText(String.format(Locale.US, "%02d:%02d:00", hourOfDay, minute));
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        }
    };

    private void postActivity() {
        helper.hideKeyboard();
        // CURRENT_LOCATION is "lat,lng" once the tracking service has a fix.
        String[] location = Preferences.getInstance(getActivity())
                .getString(Preferences.Key.CURRENT_LOCATION, ",").split(",", -1);
        // The split uses limit -1, which keeps trailing empty strings. The default "," becomes
        // ["", ""], so both indexes exist and latitude and longitude are sent empty; "12.5,77.1"
        // becomes ["12.5", "77.1"].
        Map<String, String> argsMap = new HashMap<>();
        // getUser() is used without a null check, so a signed-in user is a precondition.
        argsMap.put("user_id", LoginManager.getInstance(getActivity()).getUser().getUserId());
        argsMap.put("name", etActivityName.getText().toString().trim());
        argsMap.put("start", tvStartTime.getText().toString());
        argsMap.put("end", tvEndTime.getText().toString());
        argsMap.put("address", etAddress.getText().toString().trim());
        // Tag is always sent empty; the form has no tag field.
        argsMap.put("tag", "");
        argsMap.put("detail", etDetails.getText().toString().trim());
        // The date is day-month-year with a two-digit day and month, a different form from the
        // HH:mm:ss times. It is always the device's current date, so an activity is recorded only
        // for today.
        argsMap.put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        argsMap.put("latitude", location[0]);
        argsMap.put("longitude", location[1]);
        helper.request(RestClient.createRetrofitService(ActivitesApi.class, getActivity())
                .postActivityWithLocationUpdate(argsMap), new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject response) {
                helper.showSToast(response.get("message").getAsString());
                // Closes the form once the server has answered, returning to the screen that
                // opened it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
