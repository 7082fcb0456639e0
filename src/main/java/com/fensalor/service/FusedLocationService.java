/*
 * Foreground service that keeps a Google API client connected for fused location and activity
 * recognition updates. onCreate posts the ongoing notification and takes a partial wake lock, then
 * registers a local "logout" receiver. It then builds the location request and starts connecting
 * the client. onConnected sets isGoogleApiConnect and starts updates: each fix is written to
 * Preferences as "lat,lng" under CURRENT_LOCATION, and activity results go to
 * ActivityRecognitionIntentService. A logout broadcast or onDestroy removes the updates, and
 * onDestroy also disconnects the client and releases the wake lock.
 */
package com.fensalor.service;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.fensalor.R;
import com.fensalor.manager.App;
import com.fensalor.manager.Preferences;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.ui.activity.SplashActivity;
import com.fensalor.utils.ConnectionDetector;
import com.fensalor.utils.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p/>
 * Handle Fused Location Service.
 */
public class FusedLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static String TAG = FusedLocationService.class.getSimpleName();
    /**
     * Both intervals are 1000 * 5 = 5000 ms. Because they are equal, fixes are neither requested
     * nor accepted more often than every five seconds.
     */
    private static final long INTERVAL = 1000 * 5;
    private static final long FASTEST_INTERVAL = 1000 * 5;
    private static final float THRESHOLD_DISTANCE = 10.0f;
    private static final int THRESHOLD_TIME = 4;
    /**
     * Filled from the client's last known location in startLocationUpdates. It can be null, and
     * startDate is set only when it is not.
     */
    public Location initialLocation;
    public Date startDate;
    public Date endDate;
    public Date tempDate;
    PendingIntent mActivityRecognitionPendingIntent;
    private PowerManager.WakeLock wakeLock;
    private Context context;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Created on the first getIncrementedCounter call and shared by every instance, since it is
     * static.
     */
    private static AtomicInteger counter;
    //Notification service for foreground service
    private static final int ONGOING_NOTIFICATION_ID = 1233212;
    //Make it boolean to track the Google client connect
    private boolean isGoogleApiConnect = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d(TAG, "onBind...");
        // Returning null means clients cannot bind, so the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "onCreate...");
        startNotification();
        context = this;
        // Registered with LocalBroadcastManager, so only in-process broadcasts with the action
        // "logout" reach stopServiceReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(stopServiceReceiver, new IntentFilter("logout"));
        createLocationRequest();
    }

    // BroadcastReceiver to stop the foreground service on logout
    private BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification is dropped and updates are removed while the client is still
            // connected. stopSelf then leads to onDestroy, which removes updates again and
            // disconnects.
            FusedLocationService.this.stopForeground(true);
            stopLocationUpdates();
            stopSelf();
        }
    };

    // Returns the current counter value and increments it
    public static int getIncrementedCounter() {
        // The first call creates the counter at 0 and returns 0; the next returns 1, and so on.
        if (counter == null)
            counter = new AtomicInteger(0);
        return counter.getAndIncrement();
    }

    // This method makes the notification foreground for the services
    private void startNotification() {
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and flags 0, so tapping the notification launches HomeActivity in a
        // fresh, cleared task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_message))
                .setSmallIcon(R.drawable.ic_stat_b)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent).build();
        // Promotes the service to the foreground under ONGOING_NOTIFICATION_ID, making the system
        // less likely to kill it while tracking.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake_lock_service");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogUtils.d(TAG, "onStartCommand...");
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // repeats the whole setup.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy...");
        // context is assigned in onCreate, so this unregister relies on onCreate having run first.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stopServiceReceiver);
        // Updates are removed before disconnect because the removal calls go through
        // mGoogleApiClient.
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the stored value on every fix. For example, latitude 12.5 and longitude 77.25
        // are stored as "12.5,77.25".
        Preferences.getInstance(App.getContext()).putString(Preferences.Key.CURRENT_LOCATION, location.getLatitude()+","+location.getLongitude());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        SplashActivity.mixpanel.track("FusedLocationService onconnected");
        // The flag must be set before startLocationUpdates, because that method does nothing while
        // it is false.
        isGoogleApiConnect = true;
        startLocationUpdates();
        LogUtils.d(TAG, "onConnected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtils.d(TAG, "onConnectionSuspended...");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LogUtils.d(TAG, "onConnectionFailed...");
    }

    protected void createLocationRequest() {
        try {
            // Without a network connection nothing is built, mGoogleApiClient stays null, and
            // updates never start. stopLocationUpdates and onDestroy check for null.
            if (ConnectionDetector.isConnectedToNet(context)) {
                // An outdated Play services install only shows a dialog, and setup continues
                // afterwards. Any exception thrown in this try block skips the remaining steps and
                // is logged.
                if (!isGooglePlayServicesAvailable()) {
                    new AlertDialog.Builder(context)
                            .setTitle("Google play service not updated")
                            .setMessage("Please update google play service")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(INTERVAL);
                mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
                // Cleared before connect so that startLocationUpdates stays inert until
                // onConnected reports the connection.
                isGoogleApiConnect = false;
                mGoogleApiClient.connect();
                SplashActivity.mixpanel.track("FusedLocationService createLocationRequest");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS, such as an update being required, counts as unavailable.
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    public void startLocationUpdates() {
        try {
            // Either location permission is needed, and the client must be connected. Exceptions
            // from the calls below are caught and logged.
            if (((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED))
                    && (isGoogleApiConnect)) {
                // The last location may be null right after connecting. In that case
                // CURRENT_LOCATION and startDate keep their previous values, and updates are still
                // requested.
                initialLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (initialLocation != null) {
                    Preferences.getInstance(App.getContext()).putString(Preferences.Key.CURRENT_LOCATION, initialLocation.getLatitude()+","+initialLocation.getLongitude());
                    startDate = new Date(); //Initialize the date as start on location update
                }
                Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
                // That same object is later passed to removeActivityUpdates.
                mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Activity detection is requested every 30000 ms, which is 30 seconds.
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, 30000, mActivityRecognitionPendingIntent);
                // Passing this as the listener routes each fix to onLocationChanged.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                LogUtils.d(TAG, "Start Location Update...");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    public void stopLocationUpdates() {
        try {
            // Runs whenever a client exists, even if startLocationUpdates never registered
            // anything. Any exception from the removal calls is logged and swallowed.
            if (mGoogleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, mActivityRecognitionPendingIntent);
                LogUtils.d(TAG, "Stop Location Update ...");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }
}
