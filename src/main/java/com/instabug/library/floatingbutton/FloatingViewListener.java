package com.instabug.library.floatingbutton;

/**
 * Contract for a floating overlay view; V is the value type onUpdate receives.
 */
public interface FloatingViewListener<V> {

    // Attaches the floating view to the current activity
    void show();

    // check if the button is attached or not
    boolean isShown();

    // Detaches the floating view
    void hide();

    // Updates the view with the given value
    void onUpdate(V arg);
}
