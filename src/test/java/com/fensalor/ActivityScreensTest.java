/*
 * Exercises HomeActivity's home list, day picker, activity detail, new-activity and search screens
 * under Robolectric for a signed-in user. Before each test, setup adds two activities for today
 * and one for yesterday, then opens the home screen. Data arrives asynchronously, so the tests
 * wait with screen and rows. rows also measures and lays out the RecyclerView at a fixed size, so
 * its row views exist and their names can be read in order.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Transformation;

import com.fensalor.model.Activity;
import com.fensalor.model.User;
import com.fensalor.net.api.ActivitesApi;
import com.fensalor.net.http.RestClient;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.ui.adapter.ActivityRVAdapter;
import com.fensalor.ui.fragment.ActivityInformationFragment;
import com.fensalor.ui.fragment.HomeFragment;
import com.fensalor.ui.fragment.NewActivityFragment;
import com.fensalor.ui.fragment.SearchFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ActivityScreensTest extends AppTestBase {

    private User user;
    private HomeActivity activity;
    /**
     * Kept as a field so that the tests can pick this day, and the day before it, in the date
     * picker.
     */
    private Calendar yesterday;

    @Before
    public void addActivities() {
        user = signedInUser("ada@example.com", "secret");
        yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Today's date is written day first, while yesterday's date below is written year first,
        // so the two activity days use different date layouts.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        addActivity(user, "Office", "09:00:00", "17:30:00", today, "Gare du Nord");
        // A % in the address joins a start place and an end place, which the list row shows
        // separately.
        addActivity(user, "Walk", "07:00:00", "08:15:00", today, "Louvre Museum%Notre-Dame");
        addActivity(user, "Museum", "10:00:00", "12:00:00",
                new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), "Louvre Museum");
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private View screen(final Class<? extends Fragment> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                // The check waits for isResumed, not just for a view, so the fragment has finished
                // its transaction and lifecycle before the test touches it.
                return type.isInstance(shown) && shown.isResumed();
            }
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The names in the list once it holds the given number of rows. */
    private String rows(View root, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) root.findViewById(R.id.rv_activities);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check also waits for the list to be visible, because the empty-text state
                // hides the list.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count
                        && list.getVisibility() == View.VISIBLE;
            }
        });
        // A RecyclerView creates its row views only after measure and layout. A size of 1000 by
        // 2000 pixels is taken to be large enough for every row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The names are joined by commas without spaces, so two rows give for example
            // "Walk,Office".
            names.append(i == 0 ? "" : ",").append(text(list.getChildAt(i), R.id.tv_activity_name));
        }
        return names.toString();
    }

    private static void pickDay(View root, Calendar day) {
        root.findViewById(R.id.tvDateSelect).performClick();
        // The latest dialog is the date picker that was just opened. Its positive button confirms
        // the new day.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The first laid-out row is clicked, which opens that activity's detail screen.
     */
    private void openFirstRow(View root) throws Exception {
        ((RecyclerView) root.findViewById(R.id.rv_activities)).getChildAt(0).performClick();
    }

    @Test
    public void homeListsTodaySortedByEndTimeAndARowShowsStartAndEndPlaces() throws Exception {
        View root = screen(HomeFragment.class);
        // Walk ends at 08:15 and Office at 17:30, so sorting by end time puts Walk first.
        // Yesterday's Museum is left out of today's list.
        assertEquals("Walk,Office", rows(root, 2));
        View walk = ((RecyclerView) root.findViewById(R.id.rv_activities)).getChildAt(0);
        assertEquals("Louvre Museum", text(walk, R.id.tv_start_address));
        assertEquals("Notre-Dame", text(walk, R.id.tv_end_address));
        // When the address is split into a start and an end place, the plain address layout is
        // hidden.
        assertEquals(View.GONE, walk.findViewById(R.id.layoutNormalAddress).getVisibility());

        // The same row holder is rebound with an activity parsed from {}, which checks that
        // missing fields show as empty text instead of failing.
        RecyclerView.ViewHolder row = ((RecyclerView) root.findViewById(R.id.rv_activities)).getChildViewHolder(walk);
        new ActivityRVAdapter(activity, Collections.singletonList(new Gson().fromJson("{}", Activity.class)))
                .onBindViewHolder(row, 0);
        assertEquals("", text(walk, R.id.tv_activity_name));
        assertEquals("", text(walk, R.id.tv_end_time));
    }

    @Test
    public void offlineTheHomeListStopsItsSpinnerAndSaysSo() throws Exception {
        // The first activity is finished, and the active network is removed before a new activity
        // is built, so HomeFragment loads while offline.
        activity.finish();
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = screen(HomeFragment.class);
        // While offline, the pull-to-refresh spinner must stop, and a snackbar must carry the
        // no-connection text.
        assertEquals(false, ((SwipeRefreshLayout) root.findViewById(R.id.swipeLayout)).isRefreshing());
        assertEquals(app.getString(R.string.no_internet_connection),
                text(root.getRootView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void aPickedDayStaysThroughRefreshAndAnEmptyDayOffersRetry() throws Exception {
        View root = screen(HomeFragment.class);
        rows(root, 2);
        pickDay(root, yesterday);
        // Picking yesterday reloads the list with only that day's activity.
        assertEquals("Museum", rows(root, 1));
        assertNotEquals("TODAY", text(root, R.id.tvDateSelect));

        final RecyclerView list = (RecyclerView) root.findViewById(R.id.rv_activities);
        final RecyclerView.Adapter before = list.getAdapter();
        // SwipeRefreshLayout keeps its listener in a private field. It is read by reflection so
        // that a refresh can run without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeLayout))).onRefresh();
        // A new adapter shows that the refresh's answer has arrived. The list must still show the
        // picked day, not today.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != before;
            }
        });
        assertEquals("Museum", rows(root, 1));

        // Two days back has no activities, so the empty text with its retry hint replaces the
        // list.
        Calendar empty = (Calendar) yesterday.clone();
        empty.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(root, empty);
        final View emptyText = root.findViewById(R.id.tv_empty_activities);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return emptyText.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("No activities available. Tap To Retry", text(root, R.id.tv_empty_activities));
        assertEquals(View.GONE, root.findViewById(R.id.rv_activities).getVisibility());
    }

    @Test
    public void detailEditsAreSavedOnTheServer() throws Exception {
        View list = screen(HomeFragment.class);
        rows(list, 2);
        // The first row is Walk, which ends earliest today.
        openFirstRow(list);
        View root = screen(ActivityInformationFragment.class);
        assertEquals("Walk", text(root, R.id.etActivityName));
        // The stored % separator is shown as a comma in the detail form.
        assertEquals("Louvre Museum,Notre-Dame", text(root, R.id.etAddress));

        root.findViewById(R.id.tvAddressTag).performClick();
        Dialog tagDialog = ShadowDialog.getLatestDialog();
        tagDialog.findViewById(R.id.btnSend).performClick();
        // An empty tag is refused locally. A filled tag is shown in parentheses.
        assertEquals("Tag field is Empty", ShadowToast.getTextOfLatestToast());
        type(tagDialog.findViewById(android.R.id.content), R.id.et_tag, "exercise");
        tagDialog.findViewById(R.id.btnSend).performClick();
        assertEquals("(exercise)", text(root, R.id.tvAddressTag));

        root.findViewById(R.id.tvEndTime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A picked time of 18:45 is shown with seconds, as 18:45:00.
        timePicker.updateTime(18, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("18:45:00", text(root, R.id.tvEndTime));

        type(root, R.id.etActivityName, "Evening walk");
        root.findViewById(R.id.btnSave).performClick();
        waitForToast("Activity updated");
        // Searching the server for the new name finds the edited activity. Its tag and end time
        // come back changed, and its address is stored in the original % form.
        JsonObject saved = RestClient.createRetrofit().create(ActivitesApi.class)
                .searchActivity(user.getUserId(), "evening").blockingFirst()
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("exercise", saved.get("tag").getAsString());
        assertEquals("18:45:00", saved.get("end").getAsString());
        assertEquals("Louvre Museum%Notre-Dame", saved.get("address").getAsString());
    }

    @Test
    public void aNewActivityNeedsANameAndThenShowsInTheList() throws Exception {
        View list = screen(HomeFragment.class);
        rows(list, 2);
        list.findViewById(R.id.fabNewActivity).performClick();
        View root = screen(NewActivityFragment.class);
        // Saving without a name is refused locally, before any request is sent.
        root.findViewById(R.id.btnSave).performClick();
        assertEquals("Name field is Empty", ShadowToast.getTextOfLatestToast());

        type(root, R.id.etActivityName, "Swim");
        // The times are typed straight into the text views, in the same hh:mm:ss form that the
        // time pickers produce.
        type(root, R.id.tvStartTime, "20:00:00");
        type(root, R.id.tvEndTime, "21:00:00");
        type(root, R.id.etAddress, "Pool");
        root.findViewById(R.id.btnSave).performClick();
        waitForToast("Activity added");
        View list2 = screen(HomeFragment.class);
        // Swim ends at 21:00, after Office, so it is the third row.
        assertEquals("Walk,Office,Swim", rows(list2, 3));

        ((RecyclerView) list2.findViewById(R.id.rv_activities)).getChildAt(2).performClick();
        screen(ActivityInformationFragment.class).findViewById(R.id.btnSave).performClick();
        waitForToast("Activity updated");
    }

    @Test
    public void anActivityWithNoAddressOpensAndLeavingWhileItSavesIsSafe() throws Exception {
        screen(HomeFragment.class);
        JsonObject json = addActivity(user, "Nap", "13:00:00", "14:00:00", "01-01-2026", "");
        // Removing the key leaves the parsed Activity with no address at all.
        json.remove("address");
        Bundle bundle = new Bundle();
        bundle.putParcelable("activity_selected", new Gson().fromJson(json, Activity.class));
        activity.launchActivityInformationFragment(bundle);
        View root = screen(ActivityInformationFragment.class);
        // The detail form shows a missing address as NA.
        assertEquals("NA", text(root, R.id.etAddress));
        root.findViewById(R.id.etAddress).performClick();
        // Tapping the address opens a dialog, which is closed without being used.
        ShadowDialog.getLatestDialog().dismiss();

        final List<Throwable> errors = new ArrayList<>();
        // RxJavaPlugins' handler receives errors that a stream cannot deliver anywhere else.
        // Collecting them catches failures from a save answer that arrives after the screen is
        // gone.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                errors.add(error);
            }
        });
        try {
            root.findViewById(R.id.btnSave).performClick();
            // The test leaves the screen right after starting the save, so the answer arrives for
            // a fragment that is being destroyed.
            activity.getSupportFragmentManager().popBackStackImmediate();
            // The exit animation runs to its end, when the screen is destroyed.
            root.getAnimation().getTransformation(0, new Transformation());
            root.getAnimation().getTransformation(1000, new Transformation());
            // This gives the background request about a second, 50 rounds of 20 ms, and idles the
            // main looper each round so that its result is delivered.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertEquals(Collections.emptyList(), errors);
        } finally {
            // The handler is reset in finally, so later tests get RxJava's default error handling
            // even if an assertion fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void searchListsMatchesOpensOneAndShowsTheServersMessageForNone() throws Exception {
        screen(HomeFragment.class);
        shadowOf(activity).clickMenuItem(R.id.item_search);
        View root = screen(SearchFragment.class);
        type(root, R.id.et_search, "museum");
        root.findViewById(R.id.btn_search).performClick();
        // museum matches Walk through its address and Museum through its name, so the search gives
        // two rows.
        String names = rows(root, 2);
        assertEquals("Walk,Museum", names);

        type(root, R.id.et_search, "opera");
        root.findViewById(R.id.btn_search).performClick();
        // When nothing matches, the server's message is shown both as a toast and in the empty
        // text.
        waitForToast("No activities match \"opera\"");
        assertEquals("No activities match \"opera\"", text(root, R.id.tv_empty_activities));

        type(root, R.id.et_search, "office");
        root.findViewById(R.id.btn_search).performClick();
        rows(root, 1);
        openFirstRow(root);
        // A single match opens in the detail screen with its name filled in.
        assertEquals("Office", text(screen(ActivityInformationFragment.class), R.id.etActivityName));
    }
}
