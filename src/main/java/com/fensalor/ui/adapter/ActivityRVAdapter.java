/*
 * Shows a list of Activity records as RecyclerView rows inflated from item_activity, all of one
 * view type. onCreateViewHolder inflates a row and caches its views in an ActivityViewHolder, and
 * onBindViewHolder fills in the name, the times and the address. The address is shown either as
 * one line or, when it holds '%', as separate start and end parts. Each row's click is passed to
 * the listener given to setActivityClickListener. The constructor keeps the caller's list itself,
 * not a copy, and getItemCount and getItem read it directly.
 */
package com.fensalor.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensalor.R;
import com.fensalor.model.Activity;

import java.util.List;

public class ActivityRVAdapter extends RecyclerView.Adapter {

    /**
     * This is the only view type, since getItemViewType returns it for every position, so both
     * switches always take this branch.
     */
    private static final int ACTIVITY_VIEW = 0;
    private Context context;
    /**
     * Changes the caller makes to this list appear in the count and in later binds.
     */
    private List<Activity> activities;

    /**
     * May be null. It is read when a row is clicked rather than when it is bound, so a listener
     * set after binding still receives clicks.
     */
    private ActivityClickListener listener;

    public interface ActivityClickListener {
        void onActivityClicked(Activity activity);
    }

    public void setActivityClickListener(ActivityClickListener clickListener) {
        listener = clickListener;
    }

    public ActivityRVAdapter(Context context, List<Activity> activities) {
        this.context = context;
        this.activities = activities;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Stays null for any view type other than ACTIVITY_VIEW.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case ACTIVITY_VIEW:
                // Passing the parent keeps item_activity's layout params, and attachToRoot is
                // false because RecyclerView adds the row itself.
                View viewActivity = layoutInflater.inflate(R.layout.item_activity, viewGroup, false);
                viewHolder = new ActivityViewHolder(viewActivity);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case ACTIVITY_VIEW:
                final ActivityViewHolder activityViewHolder = (ActivityViewHolder) viewHolder;
                final Activity activity = getItem(position);
                // For a null entry nothing is rebound, so a recycled row keeps its previous text
                // and click handler.
                if (activity != null) {
                    // A missing value is shown blank, so a recycled row keeps nothing of its last bind.
                    activityViewHolder.tvActivityName.setText(activity.getActivityName() != null ? activity.getActivityName() : "");
                    activityViewHolder.tvStartTime.setText(activity.getActivityStart() != null ? activity.getActivityStart() : "");
                    activityViewHolder.tvEndTime.setText(activity.getActivityEnd() != null ? activity.getActivityEnd() : "");
                    if (activity.getActivityAddress() != null) {
                        activityViewHolder.tvAddress.setText(activity.getActivityAddress());
                    }
                    // Every branch sets all three layouts' visibility, so a recycled row never
                    // shows a mix of the old and new address styles.
                    if (activity.getActivityAddress() != null && activity.getActivityAddress().contains("%")) {
                        String[] array = activity.getActivityAddress().split("%");
                        // Trailing empty strings are dropped by split, so "Airport%" gives
                        // ["Airport"] and takes the single-address branch, while "Airport%Hotel"
                        // gives two parts.
                        if (array.length > 1) { //For example 'Start place%End place'
                            activityViewHolder.layoutNormalAddress.setVisibility(View.GONE);
                            activityViewHolder.layoutStartAddress.setVisibility(View.VISIBLE);
                            activityViewHolder.layoutEndAddress.setVisibility(View.VISIBLE);
                            activityViewHolder.tvStartAddress.setText(array[0]);
                            activityViewHolder.tvEndAddress.setText(array[1]);
                        } else {
                            activityViewHolder.layoutNormalAddress.setVisibility(View.VISIBLE);
                            activityViewHolder.layoutStartAddress.setVisibility(View.GONE);
                            activityViewHolder.layoutEndAddress.setVisibility(View.GONE);
                            activityViewHolder.tvAddress.setText(array[0]);
                        }
                    } else {
                        activityViewHolder.layoutNormalAddress.setVisibility(View.VISIBLE);
                        activityViewHolder.layoutStartAddress.setVisibility(View.GONE);
                        activityViewHolder.layoutEndAddress.setVisibility(View.GONE);
                        // A null address clears the text here, because the setText earlier in this
                        // block was skipped.
                        activityViewHolder.tvAddress.setText(activity.getActivityAddress());
                    }


                    // A new handler replaces the recycled row's old one. It captures this bind's
                    // activity, so a click reports that item even if positions shift later.
                    activityViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) listener.onActivityClicked(activity);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ACTIVITY_VIEW;
    }

    /**
     * The position comes from RecyclerView within getItemCount. The entry may be null, which
     * onBindViewHolder allows for.
     */
    public Activity getItem(int position) {
        return activities.get(position);
    }

    /**
     * Looks up the row's views once per inflation so that each bind reuses them instead of
     * searching again.
     */
    public class ActivityViewHolder extends RecyclerView.ViewHolder {

        private TextView tvActivityName, tvStartTime, tvEndTime, tvAddress,
                tvStartAddress, tvEndAddress;
        private LinearLayout layoutNormalAddress, layoutStartAddress, layoutEndAddress;

        public ActivityViewHolder(View itemView) {
            super(itemView);
            tvActivityName = itemView.findViewById(R.id.tv_activity_name);
            tvStartTime = itemView.findViewById(R.id.tv_start_time);
            tvEndTime = itemView.findViewById(R.id.tv_end_time);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvStartAddress = itemView.findViewById(R.id.tv_start_address);
            tvEndAddress = itemView.findViewById(R.id.tv_end_address);
            layoutNormalAddress = itemView.findViewById(R.id.layoutNormalAddress);
            layoutStartAddress = itemView.findViewById(R.id.layoutStartAddress);
            layoutEndAddress = itemView.findViewById(R.id.layoutEndAddress);

        }
    }

}
