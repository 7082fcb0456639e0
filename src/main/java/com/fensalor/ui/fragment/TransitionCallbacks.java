package com.fensalor.ui.fragment;

/**
 * The transition callbacks that both hosting activities take, reported from the custom
 * animations they set on their fragment transactions.
 */
public interface TransitionCallbacks {

    void onTransitionStarted();

    void onTransitionCancel();

    void onTransitionEnded();

    void onTransitionRepeated();
}
