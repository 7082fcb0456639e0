/*
 * Shared base for the screens HomeActivity hosts. Each subclass reports its FragmentId and reaches
 * the host through interactionListener, whose methods open other screens or toggle the drawer.
 * setUpToolbar turns on the Up arrow, which onOptionsItemSelected handles by popping the fragment
 * back stack. isOnline guards network actions.
 */
package com.fensalor.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fensalor.R;
import com.fensalor.utils.ConnectionDetector;

/**
 * Base of the fragments that HomeActivity hosts. The hosting activity is the interaction
 * listener.
 */
public abstract class HomeBaseFragment extends TransitionFragment<HomeBaseFragment.FragmentInteractionListener> {

    public enum FragmentId {
        HOME_FRAGMENT,
        PROFILE_FRAGMENT,
        SEARCH_FRAGMENT,
        ACTIVITY_INFORMATION_FRAGMENT,
        ACTIVITY_NEW_FRAGMENT
    }

    public interface FragmentInteractionListener extends TransitionCallbacks {

        void toggleNavDrawer();

        void launchHomeFragment();

        void launchProfileFragment();

        void launchSearchFragment();

        void launchActivityInformationFragment(Bundle b);

        void launchActivityNewFragment();
    }

    public abstract FragmentId getFragmentId();

    /**
     * Sets the layout's toolbar as the action bar, with a title and Up, which returns to the
     * previous screen.
     */
    protected void setUpToolbar(String title) {
        // Needs root already inflated and holding a view with the id toolbar, so subclasses call
        // this from onActivityCreated, which runs after onCreateView.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar((Toolbar) root.findViewById(R.id.toolbar));
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Without this the fragment is not asked about menu items, and the Up press would never
        // reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow. Popping the back stack returns to the previous
        // fragment instead of finishing the activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * False, with a snackbar, when offline.
     */
    protected boolean isOnline() {
        // The snackbar is attached to root, so this needs the view to exist.
        if (!ConnectionDetector.isConnectedToNet(getActivity())) {
            Snackbar.make(root, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
