/*
 * Resets the app to a first-launch state before each test and runs a new LocalServer for it, which
 * is stopped afterwards. Helpers register users and add activities on that server through the
 * app's own Retrofit client, blocking until the answer arrives. waitFor lets background request
 * threads and the paused main looper both make progress until a condition holds.
 */
package com.fensalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fensalor.manager.LoginManager;
import com.fensalor.model.User;
import com.fensalor.net.api.ActivitesApi;
import com.fensalor.net.api.UserAPI;
import com.fensalor.net.http.RestClient;
import com.fensalor.server.LocalServer;
import com.fensalor.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs each test against a new local server, with the app's singletons cleared, as after a fresh
 * install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected LocalServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"com.fensalor.manager.LoginManager", "com.fensalor.manager.Preferences",
                "com.fensalor.manager.Configurations", "com.fensalor.utils.LogFile"}) {
            // Each named class must declare a static field called Instance, or getDeclaredField
            // throws and every test fails in setup; null is written straight into that field.
            Field field = Class.forName(name).getDeclaredField("Instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // startTracking waits for this static flag to turn true, so a value left over from an
        // earlier test would end that wait at once.
        Constants.isLocationServiceEnable = false;
        // The port is fixed, so stopServer must run after each test; a server still bound to that
        // port makes this constructor throw.
        server = new LocalServer(LocalServer.DEFAULT_PORT);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, while requests run on their threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds of 20 ms looper time plus a 20 ms real sleep: about 5 s on the looper clock
        // and at least 5 s of wall time before the AssertionError.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected static UserAPI userApi() {
        return RestClient.createRetrofit().create(UserAPI.class);
    }

    /** Registers a user on the server and saves it as the signed-in user. */
    protected User signedInUser(String email, String password) {
        // blockingFirst waits on this thread for the server's answer; a second registration with
        // the same email gets a FAIL answer that has no data field.
        JsonObject answer = userApi().registration("Ada", "Lovelace", email, password).blockingFirst();
        User user = new Gson().fromJson(answer.get("data"), User.class);
        LoginManager.getInstance(app).saveUser(user);
        return user;
    }

    /** Adds an activity on the server for the user. */
    protected static JsonObject addActivity(User user, String name, String start, String end, String date, String address) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserId());
        params.put("name", name);
        params.put("start", start);
        params.put("end", end);
        params.put("date", date);
        params.put("address", address);
        params.put("detail", name + " detail");
        params.put("latitude", "48.85");
        params.put("longitude", "2.35");
        return RestClient.createRetrofit().create(ActivitesApi.class).postActivityWithLocationUpdate(params)
                .blockingFirst().getAsJsonObject("data");
    }

    protected static Intent nextStartedActivity() {
        // Each call removes and returns the oldest start not yet read, or null if there is none,
        // so two calls see two different starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
