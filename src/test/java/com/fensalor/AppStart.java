package com.fensalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensalor.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the host's part only. Runs the local server, launches SplashActivity
 * under Robolectric, follows it to the screen it opens and prints that screen's texts and
 * controls. Asserts nothing; not part of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String hint = textView.getHint() == null ? "" : " (hint: " + textView.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + textView.getText() + hint);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
