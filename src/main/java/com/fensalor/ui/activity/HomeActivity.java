/*
 * Hosts the home screen: fragments call back into it to swap screens in one container, and it sets
 * up location tracking. On create it tracks an analytics event, dumps the stored log to logcat,
 * shows the home fragment, clears notification 1010 and starts the location setup. That setup is a
 * chain of callbacks: the Google API client connects, onConnected checks fine-location permission
 * on Android 6.0 and above, the settings check runs once permission is held, and a passing check
 * or an accepted settings dialog starts FusedLocationService. Constants.isLocationServiceEnable is
 * the shared static flag that the chain writes and onResume reads to restart that service. Every
 * fragment launch is skipped while the activity is stopped.
 */
package com.fensalor.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.fensalor.R;
import com.fensalor.service.FusedLocationService;
import com.fensalor.ui.fragment.ActivityInformationFragment;
import com.fensalor.ui.fragment.HomeBaseFragment;
import com.fensalor.ui.fragment.HomeFragment;
import com.fensalor.ui.fragment.NewActivityFragment;
import com.fensalor.ui.fragment.ProfileFragment;
import com.fensalor.ui.fragment.SearchFragment;
import com.fensalor.utils.ConnectionDetector;
import com.fensalor.utils.Constants;
import com.fensalor.utils.Helper;
import com.fensalor.utils.LogFile;
import com.fensalor.utils.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.uxcam.UXCam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the fragment listener so its fragments can request screen changes, and the
 * GoogleApiClient callbacks so the client's connection drives the location flow.
 */
public class HomeActivity extends AppCompatActivity implements HomeBaseFragment.FragmentInteractionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Opens home as the root of a fresh task; FLAG_ACTIVITY_CLEAR_TASK finishes every activity
     * already in that task, so Back cannot return to earlier screens.
     */
    public static void startInstanceWithBackStackCleared(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * True between onStop and onResume; launches are skipped then because committing a fragment
     * transaction after state is saved throws IllegalStateException.
     */
    private boolean blnOnStopState = false;
    /**
     * Second gate checked by each launch method alongside blnOnStopState.
     */
    private boolean allowTransection = true;
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The Mixpanel instance is a static on SplashActivity; when it is null it is created here,
        // so this track call and later ones never run on null.
        if(SplashActivity.mixpanel!=null)
        {
            SplashActivity.mixpanel.track("HomeActivity Screen");

        }
        else
        {

            SplashActivity.mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
            SplashActivity.mixpanel.track("HomeActivity Screen");
        }

        UXCam.startWithKey("YOUR_UXCAM_KEY");

        // Echoes each persisted log entry to logcat under the tag "Activity"; a read failure is
        // only printed and the screen still loads.
        LogFile  mLogFile = LogFile.getInstance(this);

        List<Spanned> data = null;
        try {
            data = mLogFile.loadLogFile();

            for(Spanned dataLocal: data)
            {
                Log.d("Activity",dataLocal.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On recreation the fragment manager restores the tagged home fragment itself, and the tag
        // check in launchHomeFragment keeps a second copy from being added.
        launchHomeFragment();

        NotificationManager nm =  (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

       // Notification 1010 is cancelled when there are no extras or when fromNotification is true;
       // with extras but the flag false or absent (getBoolean defaults to false) it stays.
       if(getIntent().getExtras() !=null) {
           boolean isFromNotification =  getIntent().getExtras().getBoolean("fromNotification");
           if (isFromNotification) {
               nm.cancel(1010);
           }
       }
        else
       {
           nm.cancel(1010);
       }



        createLocationRequest();
    }



    /**
     * Builds the request, client and settings builder only when the network is up; otherwise it
     * tracks an event and shows a toast, and mGoogleApiClient and builder stay null. If Play
     * Services is unavailable the dialog is shown and setup still continues; pressing OK finishes
     * the activity.
     */
    protected void createLocationRequest() {

        if (ConnectionDetector.isConnectedToNet(this)) {

            if (!isGooglePlayServicesAvailable()) {
                new AlertDialog.Builder(this).setTitle(getString(R.string.google_play_service_not_updated)).setMessage(getString(R.string.please_update_play_service)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();

            }

            // Asks for high-accuracy fixes about every 10 s, never faster than every 5 s.
            mLocationRequest = new LocationRequest();
            // Sets the desired interval for active location updates. This interval is inexact. You may not receive updates at all if no location sources are available, or you may receive them slower than requested. You may also receive updates faster than requested if other applications are requesting location at a faster interval.
            mLocationRequest.setInterval(INTERVAL);
            // Sets the fastest rate for active location updates. This interval is exact, and your application will never receive updates faster than this value.
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // connect() is asynchronous; the flow continues in onConnected on this activity.
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

            // Kept in a field because checkLocationSetting builds the settings request from it
            // later; setAlwaysShow(true) marks location as required, which changes how the system
            // dialog is worded.
            builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).setAlwaysShow(true);
            mGoogleApiClient.connect();
        } else {
            // Safe from null here because onCreate has already ensured the Mixpanel instance
            // exists before calling this method.
            SplashActivity.mixpanel.track("CreateLocationRequest no internet");
            Toast.makeText(this, "No Internet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any status other than SUCCESS also shows Google's own error dialog, with request code 0,
     * before returning false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    private void startFusedLocationService()
    {
        Intent intent = new Intent(this,FusedLocationService.class);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stop flag first so launches are allowed again once the screen is visible.
        blnOnStopState = false;

     // The flag is static, so a value set by an earlier instance carries over and the service is
     // restarted on every resume once location was enabled.
     if(Constants.isLocationServiceEnable)
     {

        startFusedLocationService();
    }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        blnOnStopState = true;
    }

    @Override
    public void toggleNavDrawer() {

    }

    @Override
    public void onTransitionStarted() {
    }

    @Override
    public void onTransitionCancel() {
    }

    @Override
    public void onTransitionEnded() {
    }

    @Override
    public void onTransitionRepeated() {
    }

    /**
     * The home fragment is added without a back-stack entry so it stays the root; nothing happens
     * when a fragment with the HOME_FRAGMENT tag already exists.
     */
    @Override
    public void launchHomeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag(HomeBaseFragment.FragmentId.HOME_FRAGMENT.name()) == null && !blnOnStopState && allowTransection) {
            HomeFragment homeFragment = HomeFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, homeFragment, HomeBaseFragment.FragmentId.HOME_FRAGMENT.name());
            transaction.commit();
        }
    }

    @Override
    public void launchProfileFragment() {
        if(!blnOnStopState && allowTransection) {
            ProfileFragment profileFragment = ProfileFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //Set animation for transaction
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out);
            // Pushed onto the back stack under the fragment's id name so Back pops to the previous
            // screen; the second pair of animations plays on that pop.
            transaction.replace(R.id.container, profileFragment, HomeBaseFragment.FragmentId.PROFILE_FRAGMENT.name()).addToBackStack(profileFragment.getFragmentId().name());
            transaction.commit();
        }
    }

    @Override
    public void launchSearchFragment()
    {
        if(!blnOnStopState && allowTransection) {
            SearchFragment searchFragment = SearchFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //Set animation for transaction
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out);
            transaction.replace(R.id.container, searchFragment, HomeBaseFragment.FragmentId.SEARCH_FRAGMENT.name()).addToBackStack(searchFragment.getFragmentId().name());
            transaction.commit();
        }
    }



    @Override
    public void launchActivityInformationFragment(Bundle b)
    {
        if(!blnOnStopState && allowTransection) {
            // The bundle is handed to the fragment's factory as its arguments source.
            ActivityInformationFragment activityInformationFragment = ActivityInformationFragment.newInstance(b);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //Set animation for transaction
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out);
            transaction.replace(R.id.container, activityInformationFragment, HomeBaseFragment.FragmentId.ACTIVITY_INFORMATION_FRAGMENT.name()).addToBackStack(activityInformationFragment.getFragmentId().name());
            transaction.commit();
        }
    }

    @Override
    public void launchActivityNewFragment()
    {

        if(!blnOnStopState && allowTransection) {
            NewActivityFragment newActivityFragment = NewActivityFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //Set animation for transaction
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out);
            transaction.replace(R.id.container, newActivityFragment, HomeBaseFragment.FragmentId.ACTIVITY_NEW_FRAGMENT.name()).addToBackStack(newActivityFragment.getFragmentId().name());
            transaction.commit();
        }
    }

    private LocationRequest mLocationRequest;

    /**
     * 10000 ms and 5000 ms.
     */
    private static final long INTERVAL = 1000 * 10;
    private static final long FASTEST_INTERVAL = 1000 * 5;
    /**
     * Matched in onActivityResult to recognise the location-settings dialog's outcome.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 100;
    private GoogleApiClient mGoogleApiClient;
    private int k=0;
    private LocationSettingsRequest.Builder builder = null;
    public static Location mCurrentLocation;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {

           // Runs the permission step only after the client is connected, because the settings
           // check below needs a connected client; any exception is printed and the chain stops.
           LogUtils.d(TAG, "onConnected - isConnected ...............: " + mGoogleApiClient.isConnected());
            requestLocationPermission();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Below API 23 permissions are granted at install, so it goes straight to the settings check;
     * from API 23 a missing permission is requested with code 0x1 and the answer arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(23)
    private void requestLocationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;

            int locationPermissionResult = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

            List<String> listPermissionsNeeded = new ArrayList<>();



            if (locationPermissionResult != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(locationPermission);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0x1);
            }


            else if (locationPermissionResult == PackageManager.PERMISSION_GRANTED) {
                checkLocationSetting();
            }

            else {
                Constants.isLocationServiceEnable = false;
            }

        } else {
            checkLocationSetting();
        }
    }


    /**
     * Asks the settings API whether the device settings satisfy mLocationRequest. SUCCESS sets the
     * flag and starts the service; RESOLUTION_REQUIRED shows the system dialog whose answer
     * arrives in onActivityResult with code 100; SETTINGS_CHANGE_UNAVAILABLE clears the flag and
     * closes this screen.
     */
    public void checkLocationSetting() {
        try {
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:

                            Constants.isLocationServiceEnable = true;

                            startFusedLocationService();

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                status.startResolutionForResult(HomeActivity.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // The resolution dialog could not be shown; nothing else to do.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Constants.isLocationServiceEnable = false;
                            finish();
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when onCreate found no network, so disconnect is guarded.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined dialog, or any other request code, leaves the service unstarted.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CHECK_SETTINGS) {
            startFusedLocationService();
        }
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Re-reads the permission state instead of using grantResults, so an empty result array from a
     * cancelled request is handled as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0x1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int locationPermissionResult = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (locationPermissionResult == PackageManager.PERMISSION_GRANTED) {

                        checkLocationSetting();
                    } else {
                        // Permission denied: mark the location service as disabled.
                        Constants.isLocationServiceEnable  = false;

                        startFusedLocationService();

                    }
                }else{
                    checkLocationSetting();
                }
                break;
            }
            default:
                // Other request codes fall through to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
