/*
 * Receives activity recognition results, logs each probable activity, and turns a confident change
 * in the most probable activity into a tracked segment. State shared across calls lives in
 * Preferences: CURRENT_LOCATION gates all tracking, KEY_PREVIOUS_ACTIVITY_TYPE holds the last
 * accepted type, and INIT_LOCATION and INIT_DATE hold the start of the current segment. The first
 * real type seeds that start; a later change that moved at least 50 metres, or any change to
 * STILL, reverse-geocodes the end and, when moving, the start, then schedules a one-off
 * JobSchedulerService job and moves the start to the end. Results also refresh an ongoing
 * notification and show a toast.
 */
package com.fensalor.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.fensalor.R;
import com.fensalor.manager.App;
import com.fensalor.manager.Configurations;
import com.fensalor.manager.Preferences;
import com.fensalor.model.GeoAddressBean;
import com.fensalor.model.TrackActivityBean;
import com.fensalor.ui.activity.SplashActivity;
import com.fensalor.utils.ConnectionDetector;
import com.fensalor.utils.LogFile;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecognitionIntentService extends IntentService {
    /**
     * Pattern for log timestamps; Z appends the zone offset such as +0100.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";
    /**
     * Separates the fields of each log line: timestamp, log message, type number, type name,
     * confidence.
     */
    private static final String LOG_DELIMITER = ";;";

    /**
     * Rebuilt in onHandleIntent before logActivityRecognitionResult reads it.
     */
    private SimpleDateFormat mDateFormat;


    private NotificationManager notifyManager;
    /**
     * Default notification id, stored under NOFTIFICATION_ID when a segment is first seeded and
     * used by sendNotification when nothing is stored.
     */
    private int notifyId = 12210;

    /**
     * Set by the geocode callbacks in prepareActivityDetails and passed to scheduleJob;
     * geoAddressBeanStart is assigned only on the moving path and keeps its current value on the
     * STILL path.
     */
    private GeoAddressBean geoAddBean = null;
    private GeoAddressBean geoAddressBeanStart = null;

    public boolean isRunning = false;

    /**
     * Created with the service instance, using App.getContext() rather than the service itself.
     */
    private FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(App.getContext()));

    /**
     * Guards the seeding branch; it lives on the service instance, so it resets when the system
     * creates a new instance, while the stored type in Preferences persists.
     */
    private TrackActivityBean initialTrackBean;

    /**
     * The name labels the worker thread IntentService runs onHandleIntent on.
     */
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    /**
     * Runs on IntentService's single worker thread, one intent at a time, so the blocking geocode
     * requests below do not stall the UI and calls never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The default-locale formatter is cast to SimpleDateFormat so applyPattern can replace
            // its pattern.
            mDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }
        mDateFormat.applyPattern(DATE_FORMAT_PATTERN);
        mDateFormat.applyLocalizedPattern(mDateFormat.toLocalizedPattern());


        // Intents without a recognition result are ignored entirely, with no notification or
        // toast.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Logs every probable activity, not only the most probable one, before any filtering.
            logActivityRecognitionResult(result);

            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();
            // Nothing is tracked until a current location is stored; without it only the
            // notification and toast below run.
            if (Preferences.getInstance(App.getContext()).contains(Preferences.Key.CURRENT_LOCATION)) {

                // UNKNOWN and TILTING never start or close a segment. The else branch runs only
                // when no previous type is stored and the reading is a real type.
                if (Preferences.getInstance(App.getContext()).contains(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE) || (activityType == DetectedActivity.UNKNOWN || activityType == DetectedActivity.TILTING)) {
                    if (activityType != DetectedActivity.UNKNOWN && activityType != DetectedActivity.TILTING) {
                        // Readings at 55 or below are ignored, e.g. confidence 55 is dropped and
                        // 56 proceeds.
                        if (confidence > 55) {
                            // The outer condition let this branch in only through contains, since
                            // UNKNOWN and TILTING were excluded, so the stored type exists and the
                            // -1 default never applies; a repeat of it is not a change.
                            if (activityType != Preferences.getInstance(App.getContext()).getInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, -1)) {
                                SplashActivity.mixpanel.track("ActivityRecognitionIntentService confidence>55");
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // Start of the current segment as saved by the seeding branch or
                                // the last scheduleJob, as "lat,lng" and in the pattern of the
                                // formatter above.
                                String initLocation = Preferences.getInstance(App.getContext()).getString(Preferences.Key.INIT_LOCATION);
                                String initDate = Preferences.getInstance(App.getContext()).getString(Preferences.Key.INIT_DATE);

                                String isMoving = "";

                                try {
                                    // The end point is the stored current location stamped with
                                    // the current time.
                                    TrackActivityBean endLocationActivity = getTrackingObject();
                                    // If INIT_DATE does not match the formatter pattern, parse
                                    // throws ParseException and the whole change is skipped
                                    // without updating the stored type.
                                    TrackActivityBean startLocationActivity = getTrackingObject(initLocation, formatter.parse(initDate));
                                    // A change to STILL skips the distance check and sends
                                    // isMoving as an empty string.
                                    if (activityType != DetectedActivity.STILL) {
                                        isMoving = "true";
                                        Location start = new Location("");
                                        Location end = new Location("");
                                        start.setLatitude(Double.valueOf(startLocationActivity.getLatitude()));
                                        start.setLongitude(Double.valueOf(startLocationActivity.getLongitude()));
                                        end.setLatitude(Double.valueOf(endLocationActivity.getLatitude()));
                                        end.setLongitude(Double.valueOf(endLocationActivity.getLongitude()));
                                        // Straight-line distance in metres between start and end,
                                        // e.g. 30 returns early and 120 continues.
                                        double distance = start.distanceTo(end);
                                        if (distance < 50) {
                                            // Returning here leaves the stored type unchanged, so
                                            // the next result is compared against it again, and
                                            // skips the notification and toast below for this
                                            // result.
                                            return;
                                        }
                                    }
                                    // Stored before the upload path so later results compare
                                    // against this type even if that path sends nothing.
                                    Preferences.getInstance(App.getContext()).putInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, activityType);
                                    sendNotification(getNameFromType(activityType));
                                    // The segment start moves to this end point only if this path
                                    // reaches scheduleJob.
                                    prepareActivityDetails(startLocationActivity, endLocationActivity, getNameFromType(activityType), isMoving);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if (activityType != DetectedActivity.UNKNOWN && activityType != DetectedActivity.TILTING) {
                    // Seeds tracking: storing the first real type sends later results through the
                    // change branch above.
                    Preferences.getInstance(App.getContext()).putInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, activityType);
                    // If this service instance already seeded once, the start point is not reset
                    // even though the stored type was missing again.
                    if(initialTrackBean==null) {
                        SplashActivity.mixpanel.track("ActivityRecognitionIntentService initialTrackBean");
                        initialTrackBean = getTrackingObject();
                        Preferences.getInstance(App.getContext()).putString(Preferences.Key.INIT_LOCATION, initialTrackBean.getLatitude() + "," + initialTrackBean.getLongitude());
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The default id is stored only when none is saved; a stored 0 counts as
                        // unset.
                        int notifyID = Preferences.getInstance(App.getContext()).getInt(Preferences.Key.NOFTIFICATION_ID, 0);
                        if (notifyID == 0) {
                            Preferences.getInstance(App.getContext()).putInt(Preferences.Key.NOFTIFICATION_ID, notifyId);
                        }
                        // Saved in the same pattern the change branch parses, so the two patterns
                        // must stay in step.
                        Preferences.getInstance(App.getContext()).putString(Preferences.Key.INIT_DATE, formatter.format(initialTrackBean.getTrackDate()));

                        SplashActivity.mixpanel.track("ActivityRecognizationService init data:"+Preferences.getInstance(App.getContext()).getString(Preferences.Key.INIT_LOCATION)+"<>"+Preferences.getInstance(App.getContext()).getString(Preferences.Key.INIT_DATE));

                        sendNotification(getNameFromType(activityType));
                    }
                }
            }

            // A Toast needs a thread with a Looper, which the IntentService worker thread lacks,
            // so it is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs for every recognition result, including UNKNOWN, TILTING and low-confidence
            // readings, so the notification shows the latest reading rather than the last accepted
            // change.
            sendNotification(getNameFromType(activityType));
            handler.post(new DisplayToast("Confidence:" + confidence + ",Activity:" + getNameFromType(activityType)));


        }
    }

    /**
     * Blocks the calling thread and calls the listener before returning. On any network or JSON
     * failure it returns without calling it, so nothing is posted, as when offline.
     */
    public void getLocationInfo(String lat, String lng, GeoAddressResponseListener geoAddressResponseListener) {

        HttpPost httppost;
        StringBuilder stringBuilder = new StringBuilder();
        try {

            // Query built from lat and lng as given, e.g. 10.0 and 20.5 give latlng=10.0,20.5.
            httppost = new HttpPost(Configurations.GEOCODE_URL + "?latlng=" + lat + "," + lng + "&sensor=false");
            HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            stringBuilder = new StringBuilder();


            response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Reader reader = new InputStreamReader(stream, "UTF-8");
            int b;
            // Reads one character at a time until end of stream, keeping the whole body in memory.
            while ((b = reader.read()) != -1) {
                stringBuilder.append((char) b);

            }
            client.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        // Starts empty, so an unreadable body makes getJSONArray below throw and return early.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {

            e.printStackTrace();
        }

        GeoAddressBean geoAddressBean = new GeoAddressBean();
        try {


            // Expects results[0] with formatted_address and address_components[1].long_name; an
            // empty results array or fewer than two components throws JSONException and returns
            // without calling the listener.
            JSONArray array = jsonObject.getJSONArray("results");

            geoAddressBean.setAddress(array.getJSONObject(0).getString("formatted_address"));
            geoAddressBean.setLocality(array.getJSONObject(0).getJSONArray("address_components").getJSONObject(1).getString("long_name"));
            // Locality and sub-locality both read the second address component.
            geoAddressBean.setSubLocality(array.getJSONObject(0).getJSONArray("address_components").getJSONObject(1).getString("long_name"));

        } catch (JSONException e) {
            e.printStackTrace();
            return;

        }
        // Reached only when all three fields parsed.
        geoAddressResponseListener.onSuccess(geoAddressBean);

    }

    /**
     * getLocationInfo calls this on the same thread before returning.
     */
    interface GeoAddressResponseListener {
        void onSuccess(GeoAddressBean geoAddressBean);
    }

    /**
     * Re-posting under the same id replaces the shown notification instead of adding another;
     * setOngoing keeps users from swiping it away, and the subtext shows the stored segment start
     * date.
     */
    private void sendNotification(String activity) {
        SplashActivity.mixpanel.track("ActivityRecognizationService sendNotification "+activity);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle(getString(R.string.app_name))
                .setContentText("Current Activity : " + activity).setSubText("Start Time : " + Preferences.getInstance(App.getContext()).getString(Preferences.Key.INIT_DATE)).setSmallIcon(R.mipmap.ic_launcher_round)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(getContentIntent());
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Falls back to the notifyId field when no id is stored, matching what the seeding branch
        // saves.
        notifyManager.notify(Preferences.getInstance(App.getContext()).getInt(Preferences.Key.NOFTIFICATION_ID, notifyId), builder.build());
    }

    private void stopNotification() {
        // notifyManager is set only by sendNotification, so this does nothing on an instance that
        // never notified.
        if (notifyManager != null) {
            notifyManager.cancel(Preferences.getInstance(App.getContext()).getInt(Preferences.Key.NOFTIFICATION_ID, 0));
        }
    }

    private PendingIntent getContentIntent() {
        // Tapping the notification opens the system location settings screen; FLAG_UPDATE_CURRENT
        // reuses one PendingIntent for request code 0.
        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        return PendingIntent.getActivity(getApplicationContext(), 0, gpsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private boolean activityChanged(int currentActivity) {
        // A missing key counts as UNKNOWN, so an UNKNOWN reading with nothing stored is not a
        // change.
        int previousActivity = Preferences.getInstance(App.getContext()).getInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);
        return previousActivity != currentActivity;
    }

    private boolean isMoving(int activity) {
        // Every type except STILL, UNKNOWN and TILTING counts as moving, e.g. ON_FOOT gives true
        // and STILL false.
        boolean isMoving = true;

        switch (activity) {
            case DetectedActivity.STILL:
            case DetectedActivity.UNKNOWN:
            case DetectedActivity.TILTING:
                isMoving = false;
                break;
        }

        return isMoving;
    }

    private TrackActivityBean getTrackingObject() {
        TrackActivityBean tb = new TrackActivityBean();
        try {
            // Reads CURRENT_LOCATION as "lat,lng"; a missing value or one without a comma is
            // caught and leaves the remaining fields, including the date, unset.
            String[] location = Preferences.getInstance(App.getContext()).getString(Preferences.Key.CURRENT_LOCATION).split(",");
            tb.setLatitude(location[0]);
            tb.setLongitude(location[1]);
            SplashActivity.mixpanel.track("ActivityRecognizationService end data:"+location[0]+"<>"+location[1]);
            tb.setTrackDate(new Date());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tb;

    }

    private TrackActivityBean getTrackingObject(String loc,Date date) {
        TrackActivityBean tb = new TrackActivityBean();
        try {
            // Same parsing for a given string; a malformed one leaves the remaining fields,
            // including the supplied date, unset.
            String[] location = loc.split(",");
            tb.setLatitude(location[0]);
            tb.setLongitude(location[1]);
            tb.setTrackDate(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tb;
    }

    private void logActivityRecognitionResult(ActivityRecognitionResult result) {


        // One log line per probable activity, e.g. ON_FOOT at 70 and STILL at 30 give two lines.
        for (DetectedActivity detectedActivity : result.getProbableActivities()) {
            int activityType = detectedActivity.getType();
            int confidence = detectedActivity.getConfidence();
            String activityName = getNameFromType(activityType);

            // Stamped with the time of logging, not the time carried in the result.
            String timeStamp = mDateFormat.format(new Date());


            LogFile.getInstance(getApplicationContext()).log(timeStamp
                    + LOG_DELIMITER
                    + getString(R.string.log_message)
                    + LOG_DELIMITER
                    + activityType
                    + LOG_DELIMITER
                    + activityName
                    + LOG_DELIMITER
                    + confidence);

        }
    }

    /**
     * Types not listed here, such as WALKING, fall through to "unknown".
     */
    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "Travelling in vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "Travelling on bicycle";
            case DetectedActivity.ON_FOOT:
                return "Walking";
            case DetectedActivity.RUNNING:
                return "Running";
            case DetectedActivity.STILL:
                return "sitting idle";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.UNKNOWN:
                return "unknown";
        }
        return "unknown";
    }


    public void prepareActivityDetails(final TrackActivityBean startTrack, final TrackActivityBean endTrack, final String nameFromType, final String isMoving) {

        // Offline, nothing is sent and INIT_LOCATION and INIT_DATE keep the old start, so the next
        // accepted change spans both periods.
        if (ConnectionDetector.isConnectedToNet(this)) {

            // Locale.US keeps the digits and separators fixed whatever the device locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The formatted value splits on its single space: index 0 is the date, index 1 the
            // time.
            String startFormattedTime = simpleDateFormat.format(startTrack.getTrackDate()).split(" ")[1];
            String endFormattedTime = simpleDateFormat.format(endTrack.getTrackDate()).split(" ")[1];
            String endFormattedDate = simpleDateFormat.format(endTrack.getTrackDate()).split(" ")[0];
            final Location loc = new Location("");
            final Location startLoc = new Location("");
            loc.setLatitude(Double.valueOf(endTrack.getLatitude()));
            loc.setLongitude(Double.valueOf(endTrack.getLongitude()));
            startLoc.setLatitude(Double.valueOf(startTrack.getLatitude()));
            startLoc.setLongitude(Double.valueOf(startTrack.getLongitude()));


            // The end point is geocoded first; the start request runs inside that callback, so
            // both lookups block this worker thread one after the other.
            getLocationInfo(loc.getLatitude() + "", loc.getLongitude() + "", new GeoAddressResponseListener() {
                @Override
                public void onSuccess(GeoAddressBean geoAddressBean) {
                    geoAddBean = geoAddressBean;
                    // isMoving is "true" for a change to any non-STILL type and empty for STILL,
                    // so STILL segments geocode only the end.
                    if (isMoving.equals("true")) {


                        getLocationInfo(startLoc.getLatitude() + "", startLoc.getLongitude() + "", new GeoAddressResponseListener() {
                            @Override
                            public void onSuccess(GeoAddressBean geoAddressBean) {
                                geoAddressBeanStart = geoAddressBean;

                                // Reached only when both lookups succeed; a failed lookup drops
                                // the segment.
                                scheduleJob(nameFromType, isMoving, loc, endFormattedDate, startFormattedTime, endFormattedTime, geoAddBean, geoAddressBeanStart, endTrack);

                            }
                        });


                    } else {
                        // STILL path: no start lookup, so geoAddressBeanStart goes in with
                        // whatever value the instance holds.
                        scheduleJob(nameFromType, isMoving, loc, endFormattedDate, startFormattedTime, endFormattedTime, geoAddBean, geoAddressBeanStart, endTrack);
                    }
                }
            });


        }
    }

    /**
     * Carries the toast text to the main looper, where run builds and shows it.
     */
    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }


        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }
    }

    public void scheduleJob(String nameFromType, String isMoving, Location loc, String endFormattedDate,
                            String startFormattedTime, String endFormattedTime, GeoAddressBean geoAddressBean, GeoAddressBean geoAddressBeanStart, TrackActivityBean endTrack) {
        // Address beans and the end track go in as Gson JSON strings, since extras here hold only
        // simple values and Parcelables.
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("nameFromType", nameFromType);
        myExtrasBundle.putString("isMoving", isMoving);
        myExtrasBundle.putParcelable("loc", loc);
        myExtrasBundle.putString("endFormattedDate", endFormattedDate);
        myExtrasBundle.putString("startFormattedTime", startFormattedTime);
        myExtrasBundle.putString("endFormattedTime", endFormattedTime);
        myExtrasBundle.putString("geoAddressBean", new Gson().toJson(geoAddressBean));
        myExtrasBundle.putString("geoAddressBeanStart", new Gson().toJson(geoAddressBeanStart));
        myExtrasBundle.putString("endTrack", new Gson().toJson(endTrack));
        // Ends the segment here: the next change measures distance from this point and time, and
        // the notification subtext shows the new date.
        Preferences.getInstance(App.getContext()).putString(Preferences.Key.INIT_LOCATION, endTrack.getLatitude() + "," + endTrack.getLongitude());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Preferences.getInstance(App.getContext()).putString(Preferences.Key.INIT_DATE, formatter.format(endTrack.getTrackDate()));

        Job myJob = dispatcher.newJobBuilder()
                .setService(JobSchedulerService.class) // the JobService that will be called
                .setTag("activity-track-tag-" + System.currentTimeMillis())        // uniquely identifies the job
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(0, 90))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(myExtrasBundle)
                .build();

        // mustSchedule throws when the dispatcher cannot schedule, instead of returning a result
        // code.
        dispatcher.mustSchedule(myJob);
    }

}
