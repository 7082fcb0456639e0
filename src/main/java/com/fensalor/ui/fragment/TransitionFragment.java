/*
 * Gives subclasses a typed handle on the hosting activity and turns each fragment animation into
 * callbacks on it. onAttach casts the context to L, and onDetach clears the handle.
 * onCreateAnimation loads the animation resource that the transaction asked for and forwards its
 * start, end and repeat events to that handle.
 */
package com.fensalor.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * A fragment whose hosting activity is its interaction listener, told when the fragment's
 * custom animation starts, ends and repeats.
 */
public abstract class TransitionFragment<L extends TransitionCallbacks> extends Fragment {

    protected ViewGroup root;
    protected L interactionListener;

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Context context) {
        super.onAttach(context);
        // This throws ClassCastException here if the hosting activity does not implement
        // TransitionCallbacks.
        interactionListener = (L) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means the transaction set no custom animation, and returning null keeps
        // the default behavior. Without an activity the resource cannot be loaded.
        if (nextAnim == 0 || getActivity() == null) {
            return null;
        }
        // The listener is captured now, so the events reach the activity that was attached when
        // the animation was created, even if onDetach clears the field before the animation ends.
        final L listener = interactionListener;
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) listener.onTransitionStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) listener.onTransitionEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) listener.onTransitionRepeated();
            }
        });
        return animation;
    }
}
