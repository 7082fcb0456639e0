package com.fensalor.ui.fragment;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The transition callbacks that both hosting activities take, reported from the custom
 * animations they set on their fragment transactions.
 */
public interface TransitionCallbacks {

    void onTransitionStarted();

    void onTransitionCancel();

    void onTransitionEnded();

    void onTransitionRepeated();

    /**
     * Loads the fragment's animation and reports its start, end and repeat to the listener.
     */
    static Animation load(Context context, int nextAnim, final TransitionCallbacks listener) {
        if (nextAnim == 0 || context == null) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(context, nextAnim);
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
