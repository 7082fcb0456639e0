/*
 * Search screen for the signed-in user's activities. The button sends the trimmed text with the
 * user id, and the results fill a RecyclerView whose rows open the detail screen through the host
 * listener, with the tapped Activity in a Bundle. A doOnNext step shows the server message over an
 * empty list when the status is not OK. The consumer passed to Helper.request parses the data
 * array into Activity objects.
 */
package com.fensalor.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.model.Activity;
import com.fensalor.net.api.ActivitesApi;
import com.fensalor.net.http.RestClient;
import com.fensalor.ui.adapter.ActivityRVAdapter;
import com.fensalor.utils.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the user's activities; a result opens its detail.
 */
public class SearchFragment extends HomeBaseFragment {

    private EditText etSearch;
    private TextView tvEmpty;
    private RecyclerView rvActivities;
    private Helper helper;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public FragmentId getFragmentId() {
        return FragmentId.SEARCH_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept root is reused, so the layout manager and listener are set only once.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);
            helper = new Helper(getActivity());
            etSearch = (EditText) root.findViewById(R.id.et_search);
            tvEmpty = (TextView) root.findViewById(R.id.tv_empty_activities);
            rvActivities = (RecyclerView) root.findViewById(R.id.rv_activities);
            // A RecyclerView lays out nothing without a layout manager, so it is set before any
            // adapter.
            rvActivities.setLayoutManager(new LinearLayoutManager(getActivity()));
            root.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String search = etSearch.getText().toString().trim();
                    if (search.isEmpty()) {
                        helper.showSToast("Search field is Empty");
                    } else if (isOnline()) {
                        helper.hideKeyboard();
                        search(search);
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolbar("Search");
    }

    private void search(String search) {
        // observeOn moves the following doOnNext onto the main thread, where it may update views.
        Observable<JsonObject> request = RestClient.createRetrofitService(ActivitesApi.class, getActivity())
                .searchActivity(LoginManager.getInstance(getActivity()).getUser().getUserId(), search)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) {
                        // No match: the server's message stands in place of the list.
                        if (!"OK".equals(response.get("status").getAsString())) {
                            showResults(new ArrayList<Activity>(), response.get("message").getAsString());
                        }
                    }
                });
        helper.request(request, new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject response) {
                // The TypeToken keeps the List<Activity> element type, which a plain List.class
                // would lose to erasure, so Gson builds Activity objects rather than maps.
                List<Activity> activities = new Gson().fromJson(response.get("data"),
                        new TypeToken<List<Activity>>() {
                        }.getType());
                // An empty message hides the empty-state text.
                showResults(activities, "");
            }
        });
    }

    /**
     * Every result gets a new adapter, which replaces the previous list rather than appending to
     * it.
     */
    private void showResults(List<Activity> activities, String message) {
        ActivityRVAdapter adapter = new ActivityRVAdapter(getActivity(), activities);
        adapter.setActivityClickListener(new ActivityRVAdapter.ActivityClickListener() {
            @Override
            public void onActivityClicked(Activity activity) {
                Bundle bundle = new Bundle();
                // Because Activity is Parcelable, it can travel in the Bundle under
                // "activity_selected".
                bundle.putParcelable("activity_selected", activity);
                interactionListener.launchActivityInformationFragment(bundle);
            }
        });
        rvActivities.setAdapter(adapter);
        tvEmpty.setText(message);
        // The text's visibility follows the message: "" gives GONE, and a server message gives
        // VISIBLE above the list.
        tvEmpty.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
