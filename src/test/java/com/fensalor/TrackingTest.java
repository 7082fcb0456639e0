/*
 * Drives tracking end to end against the local server. Home starts FusedLocationService, moveTo
 * feeds GPS fixes, detect sends activity readings to the pending intent that tracking registered,
 * and runScheduledJob runs the job a closed segment scheduled, whose post is then read back by
 * day. Robolectric only records service starts, so each helper takes the recorded intent with
 * started and then builds and runs that service itself.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.fensalor.manager.Preferences;
import com.fensalor.model.User;
import com.fensalor.service.ActivityRecognitionIntentService;
import com.fensalor.service.FusedLocationService;
import com.fensalor.service.JobSchedulerService;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.utils.Constants;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class TrackingTest extends AppTestBase {

    /**
     * The geocoder answers the nearest places.csv row. These two points are about 0.011 degrees
     * apart once longitude is scaled by cos 48.86° (dLat 0.0076; dLng 0.0123 × 0.658 = 0.0081),
     * roughly 1.2 km, and the tests expect them to resolve to different places.
     */
    private static final double[] LOUVRE = {48.8606, 2.3376};
    private static final double[] NOTRE_DAME = {48.8530, 2.3499};

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void moveTo(double[] place) {
        // Moves the main looper clock on by 6 s before each fix, so consecutive fixes are at least
        // 6 s apart on that clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Signed in, permission granted, GPS on: home starts the tracking service, which runs. */
    private FusedLocationService startTracking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The flag is cleared in setup, so its turning true here means home has decided to start
        // tracking.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Constants.isLocationServiceEnable;
            }
        });
        Intent started = started(FusedLocationService.class);
        // Without this step the service never runs; startCommand(0, 1) calls onStartCommand with
        // no flags and start id 1.
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class, started).create().startCommand(0, 1).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return service;
    }

    /** The device's part: an activity reading sent to the intent that tracking registered. */
    private void detect(int type, int confidence) throws Exception {
        Intent reading = new Intent().putExtra(ActivityRecognitionResult.EXTRA,
                new ActivityRecognitionResult(new DetectedActivity(type, confidence)));
        // getUpdatesIntent gives null when no updates are registered, as after logout, and send
        // then throws; detect therefore needs startTracking first.
        ActivityRecognition.ActivityRecognitionApi.getUpdatesIntent().send(app, 0, reading);
        Intent started = started(ActivityRecognitionIntentService.class);
        final ActivityRecognitionIntentService service = Robolectric
                .buildService(ActivityRecognitionIntentService.class, started).create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clears the recorded toasts, so later toast checks match only toasts shown after this
        // reading.
        ShadowToast.reset();
    }

    /** The last start of the given service since the previous look, or null. */
    private Intent started(Class<?> service) {
        Intent found = null;
        // Drains the whole queue and keeps only the last match, so starts of other services are
        // dropped as well. For a queue of Fused, Job, Fused, asking for Fused returns the third,
        // and asking for Job afterwards gives null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                found = next;
            }
        }
        return found;
    }

    /** Runs the job that a segment scheduled, if any, and returns its service. */
    private JobSchedulerService runScheduledJob() {
        Intent job = started(JobSchedulerService.class);
        // No queued start means no segment was closed since the last look; the tests assert that
        // case as null.
        if (job == null) {
            return null;
        }
        return Robolectric.buildService(JobSchedulerService.class, job).create().startCommand(0, 1).get();
    }

    private JsonArray postedToday(final User user) throws Exception {
        final String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        final JsonObject[] answer = new JsonObject[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // While nothing is stored for today, the server answers FAIL with no data, so this
                // polls until the job's post has arrived or waitFor times out.
                answer[0] = userApi().fetchActivities(user.getUserId(), today).blockingFirst();
                return answer[0].has("data");
            }
        });
        return answer[0].getAsJsonArray("data");
    }

    @Test
    public void homeChecksPermissionAndSettingsBeforeStartingTracking() throws Exception {
        signedInUser("ada@example.com", "secret");
        // GPS is off, so once permission is granted, home must send the user to the location
        // settings instead of starting tracking.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the callback directly with request code 0x1 and grant result 0, the value of
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(0x1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertNull(started(FusedLocationService.class));

        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNotNull(started(FusedLocationService.class));
    }

    @Test
    public void trackingServiceRunsInForegroundStoresTheLocationAndStopsOnLogout() throws Exception {
        signedInUser("ada@example.com", "secret");
        FusedLocationService service = startTracking();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getUpdatesIntent());

        moveTo(LOUVRE);
        assertEquals("48.8606,2.3376", Preferences.getInstance(app).getString(Preferences.Key.CURRENT_LOCATION));

        // Logout is a local broadcast with action "logout"; the service stops itself and drops its
        // activity updates, which is why the updates intent is null afterwards.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("logout"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ActivityRecognition.ActivityRecognitionApi.getUpdatesIntent());
        // The shadow only records stopSelf, so onDestroy is called directly to check that the wake
        // lock is released.
        service.onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aChangeOfActivityIsGeocodedPostedAndListedOnItsDay() throws Exception {
        User user = signedInUser("ada@example.com", "secret");
        startTracking();
        moveTo(LOUVRE);
        // The first accepted reading opens a segment at the Louvre and schedules nothing.
        detect(DetectedActivity.ON_FOOT, 80);
        assertNull(runScheduledJob());

        moveTo(NOTRE_DAME);
        // A different type after a move of about 1.2 km closes the segment and schedules the job
        // that posts it.
        detect(DetectedActivity.IN_VEHICLE, 90);
        final JobSchedulerService job = runScheduledJob();

        JsonObject posted = postedToday(user).get(0).getAsJsonObject();
        // From these expectations: name is the end place's second address component, address joins
        // the start and end formatted addresses with %, and latitude is taken from the end fix.
        assertEquals("Ile de la Cite", posted.get("name").getAsString());
        assertEquals("Louvre Museum, Palais Royal%Notre-Dame, Ile de la Cite", posted.get("address").getAsString());
        assertEquals("Activity was performed as in Travelling in vehicle", posted.get("detail").getAsString());
        assertEquals(String.valueOf(NOTRE_DAME[0]), posted.get("latitude").getAsString());
        // Waits for the job to stop itself, so its work finishes before stopServer runs.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(job).isStoppedBySelf();
            }
        });
    }

    @Test
    public void segmentRulesSkipWeakNearAndUnknownReadingsAndStillEndsWithoutDistance() throws Exception {
        User user = signedInUser("ada@example.com", "secret");
        startTracking();
        Preferences preferences = Preferences.getInstance(app);

        detect(DetectedActivity.UNKNOWN, 90);
        assertFalse(preferences.contains(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE));
        moveTo(LOUVRE);
        detect(DetectedActivity.TILTING, 90);
        assertFalse(preferences.contains(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE));
        // Confidence 40 is accepted for the first reading, which stores ON_FOOT and the start
        // location.
        detect(DetectedActivity.ON_FOOT, 40);
        assertEquals(DetectedActivity.ON_FOOT, preferences.getInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, -1));
        assertEquals("48.8606,2.3376", preferences.getString(Preferences.Key.INIT_LOCATION));

        // Confidence 55 is skipped as weak, and the following 90 is skipped as near because there
        // has been no fix since the Louvre, so ON_FOOT stays and nothing is scheduled.
        detect(DetectedActivity.IN_VEHICLE, 55);
        detect(DetectedActivity.IN_VEHICLE, 90);
        assertEquals(DetectedActivity.ON_FOOT, preferences.getInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, -1));
        assertNull(runScheduledJob());

        // This point is about 36 m from the start (dLat 0.0003; dLng 0.0002 × 0.658). STILL still
        // ends the segment, and the post's address holds the start place with nothing after %.
        moveTo(new double[]{48.8609, 2.3378});
        detect(DetectedActivity.STILL, 90);
        assertEquals(DetectedActivity.STILL, preferences.getInt(Preferences.Key.KEY_PREVIOUS_ACTIVITY_TYPE, -1));
        assertNotNull(runScheduledJob());
        assertEquals("Louvre Museum, Palais Royal%", postedToday(user).get(0).getAsJsonObject().get("address").getAsString());
    }

    @Test
    public void bootShowsTheRebootNoticeOnlyWhenSignedInAndHomeCancelsIt() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no signed-in user, boot posts no notice under id 1010.
        assertNull(shadowOf(notifications).getNotification(1010));

        signedInUser("ada@example.com", "secret");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Opens home with the notice's own saved intent; starting home this way cancels notice
        // 1010.
        Intent open = shadowOf(shadowOf(notifications).getNotification(1010).contentIntent).getSavedIntent();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, open).setup();
        assertNull(shadowOf(notifications).getNotification(1010));
        home.destroy();
    }

    @Test
    public void bootSetsTheReminderWhoseAlarmShowsIt() {
        // No user is signed in here, yet boot still sets the reminder alarm.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Broadcasting the alarm's saved intent does what the alarm does when it fires: it shows
        // the reminder.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();

        app.sendBroadcast(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // android.text is the key of Notification.EXTRA_TEXT, the notification's body text.
        assertEquals("check out your new activities!", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString("android.text"));
    }
}
