/*
 * Shows the signed-in user's activities for one day in a vertical list and lets the user pick
 * another past day, refresh, retry or open an activity. onCreateView inflates the view once and
 * calls initInstances, which wires the toolbar, pull-to-refresh, date label, retry text and
 * new-activity button. Every load goes through getActivities with selectedDate formatted as a day
 * string: onResume, pull-to-refresh, tapping the empty text and picking a date all call it. The
 * server reply is parsed, sorted by end time and handed to showActivities, which swaps in a new
 * adapter or shows the empty text.
 */
package com.fensalor.ui.fragment;

import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.model.Activity;
import com.fensalor.net.api.UserAPI;
import com.fensalor.net.http.RestClient;
import com.fensalor.ui.activity.HomeActivity;
import com.fensalor.ui.activity.SplashActivity;
import com.fensalor.ui.adapter.ActivityRVAdapter;
import com.fensalor.utils.ConnectionDetector;
import com.fensalor.utils.Helper;
import com.fensalor.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to list all the activities of user.
 */
public class HomeFragment extends HomeBaseFragment {

    /**
     * Tag for the Log.d calls made by the request observer in getActivities.
     */
    public static String TAG = HomeFragment.class.getSimpleName();
    /**
     * Replaced by a new adapter each time showActivities receives a non-empty list.
     */
    ActivityRVAdapter activityRVAdapter;
    /**
     * Created in initInstances, so every getActivities caller depends on the view having been
     * inflated first.
     */
    SimpleDateFormat simpleDateFormatPost;
    private Toolbar toolbar;
    private TextView tvDateSelect, tvEmptyActivities;
    private RecyclerView rvActivities;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Helper helper;
    private ProgressBar pbActivities;
    private ImageButton fabNewActivity;
    private Button btnTemp;
    /**
     * The day being shown: the current moment on first inflate, then local midnight of whatever
     * day the picker returns; refresh, retry and onResume all reload this day.
     */
    private Date selectedDate;
    private TextView tvLogsLocation;
    /**
     * Opens the detail screen for a tapped row, passing the activity as a Parcelable under the key
     * "activity_selected".
     */
    private ActivityRVAdapter.ActivityClickListener activityClickListener = new ActivityRVAdapter.ActivityClickListener() {
        @Override
        public void onActivityClicked(Activity activity) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("activity_selected", activity);
            ((HomeActivity) getActivity()).launchActivityInformationFragment(bundle);
        }
    };


    /**
     * Required empty public constructor
     */
    public HomeFragment() {
        // Required empty public constructor
    }


    /**
     * Takes no arguments, so nothing is placed in the fragment's argument bundle.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

        }
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.HOME_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only on the first call and reused afterwards, so selectedDate and
        // the listeners survive later calls; the date resets to now only here.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
            selectedDate = new Date();
            initInstances();
        }
        return root;
    }

    private void initInstances() {
        helper = new Helper(getActivity());
        // This is the day-month-year format sent to the server, with a two-digit day and month and
        // a four-digit year, in Latin digits whatever the device's locale. It is also used to
        // compare days.
        simpleDateFormatPost = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // The toolbar becomes the action bar with a user icon as the home indicator and an empty
        // title; taps on that icon arrive as android.R.id.home in onOptionsItemSelected.
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_user);
        ((HomeActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        ((HomeActivity) getActivity()).getSupportActionBar().setTitle("");
        ((HomeActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((HomeActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeLayout);
        // Sets the spinner's resting position to 24dp converted to pixels and truncated by the int
        // cast, for example 36 px at density 1.5 or 48 px at density 2.0.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()));

        // The spinner starts here and is stopped by the observer callbacks or by the offline
        // branch of getActivities once onResume issues the first load.
        swipeRefreshLayout.setRefreshing(true);
        rvActivities = (RecyclerView) root.findViewById(R.id.rv_activities);
        rvActivities.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        pbActivities = (ProgressBar) root.findViewById(R.id.pb_activities);
        tvEmptyActivities = (TextView) root.findViewById(R.id.tv_empty_activities);

        // Tapping the empty or error message retries the load for the same selectedDate.
        tvEmptyActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivities(simpleDateFormatPost.format(selectedDate));
            }
        });

        tvLogsLocation = (TextView)root.findViewById(R.id.tvLogsLocation);

        tvDateSelect = (TextView) root.findViewById(R.id.tvDateSelect);
        tvDateSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        btnTemp = (Button) root.findViewById(R.id.btn_temp);
        fabNewActivity = (ImageButton) root.findViewById(R.id.fabNewActivity);
        fabNewActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).launchActivityNewFragment();
            }
        });

        // Pull-to-refresh reloads the currently selected day, not necessarily today.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getActivities(simpleDateFormatPost.format(selectedDate));
            }
        });

    }


    /**
     * The picker always opens on today's date rather than on selectedDate, and its maximum date
     * stops future days from being chosen.
     */
    private void openDatePicker() {

        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so no
        // adjustment is needed.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Uses the device's default locale: full weekday name, two-digit day, full month
                // name, then a comma and the year with no space between them.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM,yyyy");
                // Built from the picker's year, zero-based month and day, so the time part is zero
                // and selectedDate is local midnight of the chosen day.
                GregorianCalendar calendarBeg = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth());
                selectedDate = calendarBeg.getTime();

                String postDate = simpleDateFormatPost.format(selectedDate);
                String strDate = simpleDateFormat.format(selectedDate);

                // Comparing the two dd-MM-yyyy strings ignores the time of day, so any moment
                // today matches and the label shows TODAY instead of the long date.
                String currentDate = simpleDateFormatPost.format(new Date());

                if (postDate.equals(currentDate)) {
                    tvDateSelect.setText("TODAY");
                } else {
                    tvDateSelect.setText(strDate);
                }

                getActivities(postDate);
            }
        }, year, month, day);
        // Caps selection at the current moment, so only today or earlier days can be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the home and search items
        // would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Home opens the profile and search opens the search screen through interactionListener;
        // any other item is left to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                interactionListener.launchProfileFragment();
                handled = true;
                break;

            case R.id.item_search:
                interactionListener.launchSearchFragment();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    /**
     * To get the activities of the user using rxAndroid implementation
     */
    private void getActivities(String postDate) {

        // When offline, no request is made and the list and empty views keep their current state.
        // The refresh spinner stops and a snackbar is shown.
        if (getActivity() != null && !ConnectionDetector.isConnectedToNet(getActivity())) {
            helper.dismissProgressDialog();
            swipeRefreshLayout.setRefreshing(false);
            Snackbar.make(root, R.string.no_internet_connection,
                    Snackbar.LENGTH_LONG).show();
        } else {
            // Requests the logged-in user's activities for the given day string; the network call
            // runs on a new thread and the Observer callbacks run on the main thread so they can
            // touch views.
            RestClient.createRetrofitService(UserAPI.class, getActivity())
                    .fetchActivities(LoginManager
                            .getInstance(getActivity()).getUser().getUserId(), postDate)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<JsonObject>() {
                        @Override
                        public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                            Log.d(TAG, "onSubscribe...");
                            // Each callback returns early once the fragment has no host activity,
                            // so detached views are not updated.
                            if (getActivity() == null) {
                                return;
                            } else {
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // Swaps the swipe spinner for the centre progress bar so only one
                                // loading indicator shows, and hides any earlier empty or error
                                // text.
                                pbActivities.setVisibility(View.VISIBLE);
                                tvEmptyActivities.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNext(JsonObject response) {
                            Log.d(TAG, "onNext...");
                            if (getActivity() == null) {
                                return;
                            }
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            pbActivities.setVisibility(View.GONE);
                            // Three outcomes: status "OK" lists the data, a non-zero "error" shows
                            // the no-activities text, and anything else shows the generic failure
                            // text plus a toast.
                            if (!response.isJsonNull() && response.get("status").getAsString().equals("OK")) {
                                JsonArray jaData = response.get("data").getAsJsonArray();
                                Type type = new TypeToken<List<Activity>>() {
                                }.getType();
                                // Gson maps the "data" array to Activity objects through the
                                // TypeToken, which keeps the List<Activity> element type that a
                                // plain class literal would lose.
                                ArrayList<Activity> activities = new Gson().fromJson(jaData.toString(), type);

                                // End times are parsed as time-of-day only, so "09:30:00" sorts
                                // before "17:05:10"; if either value fails to parse, compare
                                // returns 0 and the pair is treated as equal.
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                                // Order the activities by their end time
                                Collections.sort(activities, new Comparator<Activity>() {
                                    @Override
                                    public int compare(Activity o1, Activity o2) {
                                        int i = 0;
                                        try {
                                            i = dateFormat.parse(o1.getActivityEnd())
                                                    .compareTo(dateFormat.parse(o2.getActivityEnd()));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        return i;
                                    }
                                });

                                // showActivities hides the list when it is empty; the empty-text
                                // visibility is then set again explicitly below.
                                showActivities(activities);
                                // The text is set here so that an empty list, now or later, shows
                                // the retry wording.
                                tvEmptyActivities.setText("No activities available. Tap To Retry");
                                tvEmptyActivities.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
                            } else if (!response.isJsonNull() && !response.get("error").getAsString().equals("0")) {
                                // The server's message is only logged; the user sees the fixed
                                // no-activities wording.
                                String strMsg = response.get("message").getAsString();
                                LogUtils.d("ErrorActivites", strMsg);
                                showActivities(null);
                                tvEmptyActivities.setText("No activities available. Tap To Retry");
                                tvEmptyActivities.setVisibility(View.VISIBLE);
                            } else {
                                // Reached when the status is not "OK" and the error field is "0";
                                // the list is hidden and a toast is shown as well.
                                tvEmptyActivities.setText("Something went wrong, Tap to retry");
                                tvEmptyActivities.setVisibility(View.VISIBLE);
                                showActivities(null);
                                helper.showSToast(getString(R.string.something_went_wrong));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the list keeps whatever it showed before; only the retry
                            // message is made visible over it.
                            Log.d(TAG, "onError : " + e.getMessage());
                            if (getActivity() == null) {
                                return;
                            } else {
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                pbActivities.setVisibility(View.GONE);
                                tvEmptyActivities.setText("Something went wrong, Tap to retry");
                                tvEmptyActivities.setVisibility(View.VISIBLE);
                                // Records the failure as an analytics event with a fixed name.
                                SplashActivity.mixpanel.track("HomeFragment getActivities onError");
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Runs after onNext on success, so the progress bar and spinner end
                            // hidden even when onNext returned early.
                            Log.d(TAG, "onCompleted...");
                            if (getActivity() == null) {
                                return;
                            } else {
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                pbActivities.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }


    /**
     * A non-empty list gets a fresh adapter wired to activityClickListener; null or empty hides
     * the list and shows the empty text, whose wording the caller sets.
     */
    private void showActivities(List<Activity> activities) {

        if (activities != null && activities.size() > 0) {
            rvActivities.setVisibility(View.VISIBLE);
            activityRVAdapter = new ActivityRVAdapter(getActivity(), activities);
            activityRVAdapter.setActivityClickListener(activityClickListener);
            rvActivities.setAdapter(activityRVAdapter);
        } else {
            rvActivities.setVisibility(View.GONE);
            tvEmptyActivities.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the selected day every time the fragment resumes, which is also how the first
        // load after inflation happens.
        getActivities(simpleDateFormatPost.format(selectedDate));
    }
}
