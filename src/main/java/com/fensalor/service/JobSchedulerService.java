/*
 * Firebase JobDispatcher job that uploads one recognized activity to the server. onStartJob reads
 * the job's extras bundle and uses Gson to turn its JSON strings back into GeoAddressBean and
 * TrackActivityBean. It hands these to postActivity together with the parcelled location and the
 * formatted date and times. postActivity builds a form map and posts it through the Retrofit
 * ActivitesApi on a new thread. The response or error is shown as a toast, and the job is ended
 * with jobFinished, which requests a retry only after an error.
 */
package com.fensalor.service;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fensalor.manager.App;
import com.fensalor.manager.LoginManager;
import com.fensalor.model.GeoAddressBean;
import com.fensalor.model.TrackActivityBean;
import com.fensalor.net.api.ActivitesApi;
import com.fensalor.net.http.RestClient;
import com.fensalor.ui.activity.SplashActivity;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class JobSchedulerService extends JobService {
    private String TAG = "JobSchedulerService";

    @Override
    public boolean onStartJob(JobParameters job) {
        SplashActivity.mixpanel.track("onStartJob");
        // With no extras there is nothing to upload. Returning false tells the dispatcher the job
        // is already done.
        if (job.getExtras() != null) {
            SplashActivity.mixpanel.track("onStartJob inside getExtras");
            Bundle bundle = job.getExtras();

            // These keys are expected to hold JSON strings serialized from the matching bean
            // types.
            GeoAddressBean geoAddressBean = new Gson().fromJson(bundle.getString("geoAddressBean"), GeoAddressBean.class);
            GeoAddressBean geoAddressBeanStart = new Gson().fromJson(bundle.getString("geoAddressBeanStart"), GeoAddressBean.class);
            TrackActivityBean endTrack = new Gson().fromJson(bundle.getString("endTrack"), TrackActivityBean.class);

            postActivity(bundle.getString("nameFromType"),
                    bundle.getString("isMoving"),
                    bundle.getParcelable("loc"),
                    bundle.getString("endFormattedDate"),
                    bundle.getString("startFormattedTime"),
                    bundle.getString("endFormattedTime"),
                    geoAddressBean,
                    geoAddressBeanStart,
                    endTrack,
                    job);
        } else {
            SplashActivity.mixpanel.track("onStartJob null getExtras");
            return false;
        }

        // Returning true marks the job as still running, because the upload finishes
        // asynchronously; postActivity ends it with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to reschedule the job if it is stopped before
        // jobFinished is called.
        return true;
    }


    public void postActivity(String nameFromType, final String isMoving, Location loc, String endFormattedDate, final String startFormattedTime, final String endFormattedTime, final GeoAddressBean geoAddressBean, final GeoAddressBean geoAddressBeanStart, TrackActivityBean endTrack, final JobParameters job) {
        Map<String, String> argsMap = new HashMap<>();
        argsMap.put("user_id", LoginManager.getInstance(App.getContext()).getUser().getUserId());
        // Uses the sub-locality when it is non-empty, and otherwise the locality. For example, a
        // sub-locality of "" sends the locality as the name.
        argsMap.put("name", geoAddressBean.getSubLocality().length() > 0 ? geoAddressBean.getSubLocality() : geoAddressBean.getLocality());
        argsMap.put("start", "" + startFormattedTime);
        argsMap.put("end", endFormattedTime);
        argsMap.put("latitude", "" + loc.getLatitude());
        argsMap.put("longitude", "" + loc.getLongitude());

        // isMoving is compared as the string "true". Any other value, including "false", takes the
        // stationary branch.
        if (isMoving.equals("true")) {
            // Addresses are joined with "%". Moving sends "startAddress%endAddress", while
            // stationary sends "endAddress%" with an empty second part.
            argsMap.put("address", geoAddressBeanStart.getAddress() + "%" + geoAddressBean.getAddress());
        } else {
            argsMap.put("address", geoAddressBean.getAddress() + "%");
        }

        // The tag is always sent as an empty string.
        argsMap.put("tag", "");
        argsMap.put("date", endFormattedDate);
        argsMap.put("detail", "Activity was performed as in " + nameFromType);
        if (isMoving.equals("true")) {
            SplashActivity.mixpanel.track(
                    "ActivityRecognizationService isMoving datainitLoc:" + geoAddressBeanStart.getAddress() + "<>" +
                            "endLocation:" + geoAddressBean.getAddress() + "<>Name:"
                            + geoAddressBean.getKnownName() + "Activity was performed as in " + nameFromType);
        } else {
            SplashActivity.mixpanel.track(
                    "ActivityRecognizationService isMoving data" +
                            "initLoc:" + geoAddressBean.getAddress() +
                            "Name:" + geoAddressBean.getKnownName() +
                            "Activity was performed as in " + nameFromType);
        }
        // The network call runs on a new thread and its callbacks arrive on the main thread.
        RestClient.createRetrofitService(ActivitesApi.class, this).postActivityWithLocationUpdate(argsMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.d(TAG, "onSubscribe...");
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        Log.d(TAG, "onNext...");
                        // The toast is posted to the main looper as a DisplayToast message rather
                        // than shown inline.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new DisplayToast("" + response.toString()));
                        SplashActivity.mixpanel.track("ActivityRecognitionIntentService postUpdateLocation " + response);
                        // Passing false tells the dispatcher the work succeeded and must not be
                        // rescheduled.
                        jobFinished(job, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new DisplayToast("" + e.getMessage()));
                        Log.d(TAG, "onError : " + e.getMessage());
                        SplashActivity.mixpanel.track("ActivityRecognitionIntentService postUpdateLocation onError");
                        // Passing true asks the dispatcher to retry the job later.
                        jobFinished(job, true);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onCompleted...");
                    }
                });
    }

    /**
     * Runnable holding one message, shown as a short toast with the application context when run.
     */
    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }

        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }

    }
}
