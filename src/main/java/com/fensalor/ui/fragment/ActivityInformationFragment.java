/*
 * Shows one activity received in the fragment arguments and lets the user edit and save it.
 * onCreate reads the Parcelable "activity_selected", and onCreateView inflates the layout once and
 * runs initInstances, which fills the fields from that activity and wires the time pickers, the
 * tag and address dialogs and the Save button. The dialogs write into the shared fields address
 * and addressTag, and the pickers write into the time text views; editActivity later reads all of
 * these into one request. A GoogleApiClient is built at setup, and when it connects it stores the
 * last known location in currentLocation, which editActivity uses when the activity has no stored
 * latitude or longitude. onDestroy disposes the pending request and disconnects the client.
 */
package com.fensalor.ui.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.model.Activity;
import com.fensalor.net.api.ActivitesApi;
import com.fensalor.net.http.RestClient;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.utils.ConnectionDetector;
import com.fensalor.utils.Helper;
import com.fensalor.utils.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the GoogleApiClient callbacks so that createLocationRequest can pass this fragment as
 * both the connection listener and the failure listener.
 */
public class ActivityInformationFragment extends HomeBaseFragment
        implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{

    /**
     * Log tag used by startLocationUpdates.
     */
    public static  String TAG = "InfoActivity";
    //EditText
    private EditText etDetails;
    private EditText etDuration;
    private EditText etActivityName;
    private TextView etAddress,tvAddressTag;
    //TextView
    private TextView tvStartTime;
    private TextView tvEndTime;
    /**
     * Uses the pattern HH:mm:ss with Locale.US, so the picked times are written with ASCII digits
     * whatever the device language is.
     */
    private SimpleDateFormat simpleDateFormatPost;
    private String startFormattedTime,endFormattedTime;

    private Date   selectedStartDate;

    private Button btnSave;

    //Activity model instance
    private Activity activitySelected;

    //Activity address variable
    private String addressTag="";
    /**
     * Holds the raw address sent as "address". Start and end parts are joined by "%" here, while
     * etAddress shows them joined by a comma.
     */
    private String address = "";

    //Location Variable
    protected static final int REQUEST_CHECK_SETTINGS = 100;
    /**
     * Stays null until onConnected has run and a location permission was granted, and also when
     * the provider has no last fix.
     */
    private Location currentLocation;
    private LocationRequest mLocationRequest;

    /**
     * Interval values in milliseconds (10 s here, 5 s below) that are set on mLocationRequest.
     */
    private static final long INTERVAL = 10000;
    private static final long FASTEST_INTERVAL = 5000;

    private GoogleApiClient mGoogleApiClient;
    private LocationSettingsRequest.Builder builder = null;
    /**
     * Set to true in onConnected and never reset; startLocationUpdates reads the location only
     * while it is true.
     */
    private boolean isGoogleApiConnect;

    private Toolbar toolbar;
    private Helper helper;
    /**
     * Kept from onSubscribe so that onDestroy can cancel a request that is still running.
     */
    private Disposable editDisposable;

    /**
     * The Bundle must contain the Parcelable "activity_selected", because loadUiWithBundle reads
     * activitySelected without a null check.
     */
    public static ActivityInformationFragment newInstance(Bundle args) {
        ActivityInformationFragment fragment = new ActivityInformationFragment();
        fragment.setArguments(args);
        return fragment;
    }
    public ActivityInformationFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the activity here so it is set before onCreateView calls loadUiWithBundle.
        if (getArguments() != null) {
            activitySelected = getArguments().getParcelable("activity_selected");
        }
    }
    @Override
    public FragmentId getFragmentId() {
        return FragmentId.ACTIVITY_INFORMATION_FRAGMENT;
    }
    /**
     * root is kept between calls, so when the fragment comes back from the back stack the same
     * views, listeners and edited values are returned instead of a fresh layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_activity_information, container, false);
            initInstances();
        }
        return root;
    }
    /**
     * Casts the host to HomeActivity, so the fragment can only be hosted there. The fields are
     * filled before createLocationRequest starts the location client.
     */
    private void initInstances() {
        helper = new Helper(getActivity());

        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        simpleDateFormatPost = new SimpleDateFormat("HH:mm:ss", Locale.US);

        //create actionbar
        ((HomeActivity)getActivity()).setSupportActionBar(toolbar);
        ((HomeActivity)getActivity()).getSupportActionBar().setTitle("");
        ((HomeActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((HomeActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((HomeActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etActivityName = (EditText) root.findViewById(R.id.etActivityName);
        tvStartTime = (TextView) root.findViewById(R.id.tvStartTime);
        tvEndTime = (TextView) root.findViewById(R.id.tvEndTime);
        etDuration = (EditText )root.findViewById(R.id.etTimeDuration);
        etAddress = (TextView )root.findViewById(R.id.etAddress);
        etDetails = (EditText) root.findViewById(R.id.etDetails);
        tvAddressTag = (TextView) root.findViewById(R.id.tvAddressTag);
        btnSave = (Button) root.findViewById(R.id.btnSave);

        // Saving needs a network connection; without one only a Snackbar is shown and no request
        // is built.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && !ConnectionDetector.isConnectedToNet(getActivity())) {
                    Snackbar.make(root, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
                } else {
                    editActivity();
                }
            }
        });

        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStartDatePicker();
            }
        });

        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEndDatePicker();
            }
        });

        tvAddressTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateTagDialog();
            }
        });

        etAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdressDialog();
            }
        });

        loadUiWithBundle();

        createLocationRequest();

    }
    /**
     * When online, it warns if Play Services is not usable but still builds and connects the
     * client. connect() returns at once, and onConnected later reads the location. When offline,
     * mGoogleApiClient stays null, so currentLocation stays null and editActivity sends empty
     * coordinates where none are stored.
     */
    protected void createLocationRequest() {

        if (ConnectionDetector.isConnectedToNet(getActivity())) {
            if(!isGooglePlayServicesAvailable()){
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.google_play_service_not_updated))
                        .setMessage(getString(R.string.please_update_play_service))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();

            }
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            // Bundles the request into a settings request with setAlwaysShow(true); this builder
            // is kept in a field.
            builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).setAlwaysShow(true);

            mGoogleApiClient.connect();

        } else {
            Toast.makeText(getActivity(), "No Internet", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * For any status other than SUCCESS it also shows the Play Services error dialog with request
     * code 0. In that case the user can see this dialog and the alert from createLocationRequest
     * together.
     */
    private boolean isGooglePlayServicesAvailable() {

        boolean isAvalable = false;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status == ConnectionResult.SUCCESS) {
            isAvalable = true;

        } else {
            GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0).show();

        }

        return isAvalable;
    }
    /**
     * Each text field shows "NA" when the stored value is null. The address is then rewritten from
     * its "%" form. For example, "Home%Office" is shown as "Home,Office", and address keeps
     * "Home%Office".
     */
    private void loadUiWithBundle() {
        etActivityName.setText(activitySelected.getActivityName() != null ? activitySelected.getActivityName() : "NA");
        tvStartTime.setText(activitySelected.getActivityStart() != null ? activitySelected.getActivityStart() : "NA");
        tvEndTime.setText(activitySelected.getActivityEnd() != null ? activitySelected.getActivityEnd() : "NA");
        etDuration.setText(activitySelected.getCreated() != null ? activitySelected.getCreated() : "NA");
        etAddress.setText(activitySelected.getActivityAddress() != null ? activitySelected.getActivityAddress() : "NA");
        etDetails.setText(activitySelected.getActivityDetail() != null ? activitySelected.getActivityDetail() : "NA");

        // Only a non-empty stored tag is copied. Otherwise addressTag stays empty, which lets
        // showAdressDialog use the address as the tag.
        if(activitySelected.getActivityTag()!=null){
            if(activitySelected.getActivityTag().length() >0){
                addressTag = activitySelected.getActivityTag();
            }
        }
        // Java's split drops trailing empty parts. So "Home%" gives one part and is shown as
        // "Home", while address still keeps "Home%".
        if(activitySelected.getActivityAddress() != null && activitySelected.getActivityAddress().contains("%")){
            String[] address = activitySelected.getActivityAddress().split("%");
            if(address.length > 1){
                etAddress.setText(address[0]+","+address[1]);
                this.address = activitySelected.getActivityAddress();
            }else{
                this.address = activitySelected.getActivityAddress();
                etAddress.setText(address[0]);
            }
        }else if(activitySelected.getActivityAddress() != null){
            this.address = activitySelected.getActivityAddress();
            etAddress.setText(activitySelected.getActivityAddress());
        }

    }
    /**
     * Sets the same six text fields as loadUiWithBundle from the given activity. It neither parses
     * the "%" address nor changes address or addressTag.
     */
    private void loadUiWithUpdatedData(Activity activitySelected) {
        etActivityName.setText(activitySelected.getActivityName() != null ? activitySelected.getActivityName() : "NA");
        tvStartTime.setText(activitySelected.getActivityStart() != null ? activitySelected.getActivityStart() : "NA");
        tvEndTime.setText(activitySelected.getActivityEnd() != null ? activitySelected.getActivityEnd() : "NA");
        etDuration.setText(activitySelected.getCreated() != null ? activitySelected.getCreated() : "NA");
        etAddress.setText(activitySelected.getActivityAddress() != null ? activitySelected.getActivityAddress() : "NA");
        etDetails.setText(activitySelected.getActivityDetail() != null ? activitySelected.getActivityDetail() : "NA");
    }

    /**
     * Opens a 24-hour time picker at the current time. It only changes tvStartTime's text, which
     * editActivity reads on Save.
     */
    private void openStartDatePicker() {

        // Get Current Time
        final Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23, which matches the 24-hour mode passed as true below.
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // Written as HH:mm:ss, for example 9:05 becomes "09:05:00", and that text is
                        // what editActivity sends as "start" or "end".
                        String setTime = simpleDateFormatPost.format(new GregorianCalendar(2000, 0, 1, hourOfDay, minute).getTime());
                        tvStartTime.setText(setTime);

                    }
                }, mHour, mMinute, true);
        timePickerDialog.show();
    }
    /**
     * Works the same way as openStartDatePicker, but writes the chosen time to tvEndTime.
     */
    private void openEndDatePicker() {

        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // The fixed date 2000-01-01 only gives the formatter a Date; only the hour
                        // and minute reach the text. For example, 18:30 becomes "18:30:00".
                        String setTime = simpleDateFormatPost.format(new GregorianCalendar(2000, 0, 1, hourOfDay, minute).getTime());
                        tvEndTime.setText(setTime);
                    }
                }, mHour, mMinute, true);
        timePickerDialog.show();

        timePickerDialog.show();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_default, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) pops the back stack instead of finishing the
        // activity.
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a form map from the current screen state and posts it through ActivitesApi. "start"
     * and "end" are the shown texts, so they are "NA" when nothing was stored or picked. "address"
     * and "tag" come from the fields set by the dialogs, not from the etAddress text.
     */
    private void editActivity() {
        helper.hideKeyboard();
        final ProgressDialog mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("Updating Activity...");
        mDialog.show();

        Map<String, String> argsMap = new HashMap<>();
        // Expects LoginManager to hold a logged-in user; getUser() is called without a check.
        argsMap.put("user_id", LoginManager.getInstance(getActivity()).getUser().getUserId());
        argsMap.put("activity_id", activitySelected.getActivityId());
        argsMap.put("name", etActivityName.getText().toString());
        argsMap.put("start", "" + tvStartTime.getText().toString());
        argsMap.put("end", tvEndTime.getText().toString());
        argsMap.put("address", address);
        // A stored latitude or longitude is sent unchanged. currentLocation is used only when the
        // stored value is null or empty, and it is filled only after onConnected has run; without
        // a fix the value is sent empty.
        if(activitySelected.getActivityLat()!=null){
            if (activitySelected.getActivityLat().length() > 0) {
                argsMap.put("latitude", activitySelected.getActivityLat());
            } else {
                argsMap.put("latitude", currentLocation != null ? "" + currentLocation.getLatitude() : "");
            }
        }else{
            argsMap.put("latitude", currentLocation != null ? "" + currentLocation.getLatitude() : "");
        }

        if(activitySelected.getActivityLong()!=null){
            if (activitySelected.getActivityLong().length() > 0) {
                argsMap.put("longitude", activitySelected.getActivityLong());
            } else {
                argsMap.put("longitude", currentLocation != null ? "" + currentLocation.getLongitude() : "");
            }
        }else{
            argsMap.put("longitude", currentLocation != null ? "" + currentLocation.getLongitude() : "");
        }
        argsMap.put("tag", addressTag);
        argsMap.put("detail", etDetails.getText().toString());

        // A new Retrofit client is created for each save.
        Observable<JsonObject> editActivityObservable = RestClient.createRetrofit().create(ActivitesApi.class)
                .editActivity(argsMap);

        // The call runs on a new thread, and the results are delivered on the main thread so the
        // dialog and toasts can touch the UI.
        editActivityObservable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JsonObject>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Disposed in onDestroy, so no answer reaches a fragment that has been left.
                editDisposable = d;
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                LogUtils.d("ActivitiesEdit",jsonObject.toString());
                if (mDialog != null) {
                    mDialog.cancel();
                }
                if (jsonObject != null) {
                    // The reply is read as a JSON object with an integer "error" and a string
                    // "message". The message text is what the user sees in the toast.
                    if (jsonObject.get("error").getAsInt() == 0) {
                        Toast.makeText(getActivity(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                if (mDialog != null) {
                    mDialog.cancel();
                }
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Both release steps are guarded, because no request may have been made and the client is not
     * built when the device was offline at setup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (editDisposable != null) {
            editDisposable.dispose();
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Called after mGoogleApiClient.connect() succeeds; it marks the client usable and then reads
     * the location once.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        isGoogleApiConnect = true;
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * On failure nothing is retried, so currentLocation stays null.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Reads the fused provider's last known location once, if fine or coarse permission is already
     * granted; it does not ask for permission. No update stream is registered, so the value is
     * whatever the provider held at connect time.
     */
    public void startLocationUpdates() {
        try {
            if (((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) && isGoogleApiConnect) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                LogUtils.d(TAG,"Start Location Update...");
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG,e.getMessage());
        }
    }

    /**
     * Records whether the address dialog opened in two-field mode. The Done handler reads it to
     * decide which fields to check and how to join them.
     */
    private boolean isAddressStart = false;
    /**
     * The tag is trimmed, and an empty tag only shows a toast, so the dialog stays open. A valid
     * tag is stored in addressTag and shown in brackets, for example "gym" becomes "(gym)".
     * Nothing is sent until Save.
     */
    private void showUpdateTagDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_address_tag);
        dialog.setCanceledOnTouchOutside(true);

        final EditText etTag = (EditText) dialog.findViewById(R.id.et_tag);
        ImageView ivCancel = (ImageView) dialog.findViewById(R.id.imageView_close);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String tag = etTag.getText().toString().trim();

                if (tag.isEmpty()) {
                    Toast.makeText(getActivity(), "Tag field is Empty", Toast.LENGTH_SHORT).show();
                } else {
                    addressTag = tag;
                    tvAddressTag.setText("("+tag+")");
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    /**
     * The mode comes from the stored activity address, not from the address field. So reopening
     * the dialog after an edit starts again from the stored text. "A%B" opens the start and end
     * fields with "A" and "B"; any other text opens the single field.
     */
    private void showAdressDialog() {
        isAddressStart = false;
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_address);
        dialog.setCanceledOnTouchOutside(true);

        final EditText etDialogAddress = (EditText) dialog.findViewById(R.id.et_address);
        final EditText etStartAddress = (EditText) dialog.findViewById(R.id.et_start_address);
        final EditText etEndAddress = (EditText) dialog.findViewById(R.id.et_end_address);
        LinearLayout llStartEndAddress = (LinearLayout) dialog.findViewById(R.id.ll_start_end_address);
        LinearLayout llAddress         = (LinearLayout) dialog.findViewById(R.id.ll_address);

        if(activitySelected.getActivityAddress() != null && activitySelected.getActivityAddress().contains("%")){
            String[] address = activitySelected.getActivityAddress().split("%");
            if(address.length > 1){
                isAddressStart = true;
                llStartEndAddress.setVisibility(View.VISIBLE);
                llAddress.setVisibility(View.GONE);
                etStartAddress.setText(address[0]);
                etEndAddress.setText(address[1]);
            }else{
                isAddressStart = false;
                etDialogAddress.setText(address[0]);
            }
        }else{
            isAddressStart = false;
            llStartEndAddress.setVisibility(View.GONE);
            llAddress.setVisibility(View.VISIBLE);
            etDialogAddress.setText(activitySelected.getActivityAddress());
        }

        ImageView ivCancel = (ImageView) dialog.findViewById(R.id.imageView_close);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        Button btnDone = (Button) dialog.findViewById(R.id.btnSend);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String tagStartAddress = etStartAddress.getText().toString().trim();
                final String tagEndAddress = etEndAddress.getText().toString().trim();
                final String tagAddress = etDialogAddress.getText().toString().trim();

                // If a required field is empty, the method returns before anything is changed, and
                // the dialog stays open.
                if(isAddressStart){
                    if (tagStartAddress.isEmpty() || tagEndAddress.isEmpty()) {
                        Toast.makeText(getActivity(), "Address field is Empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else{
                    if (tagAddress.isEmpty()) {
                        Toast.makeText(getActivity(), "Address field is Empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if(isAddressStart){
                    // For example, "Home" and "Office" are shown as "Home,Office" and stored as
                    // "Home%Office", the same form that loadUiWithBundle parses.
                    etAddress.setText(tagStartAddress+ ","+tagEndAddress);
                    address = tagStartAddress+ "%"+tagEndAddress;
                    // Saving an address also gives the address text as the tag when no tag is set;
                    // a tag set through showUpdateTagDialog is kept.
                    if (addressTag.isEmpty()) addressTag = address;
                }else{
                    // In single-field mode the text is stored and shown as it is, with no "%"
                    // added.
                    address = tagAddress;
                    if (addressTag.isEmpty()) addressTag = tagAddress;
                    etAddress.setText(address);
                }
                // The change stays local until Save sends it with the other fields.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
