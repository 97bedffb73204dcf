/*
 * Keeps one shared instance that holds the invocation settings and the floating button that last
 * requested an invocation; a click stores the button and later reads return it.
 */
package com.instabug.library.invocation;

import com.instabug.library.floatingbutton.FloatingButton;

/**
 * Holds the invocation settings and the invoker that was used last.
 */
public class InvocationManager {

    private static final InvocationManager INSTANCE = new InvocationManager();

    private final InvocationSettings invocationSettings = new InvocationSettings();
    /**
     * Volatile, so a button stored on one thread is seen by reads on another; null until the first
     * click.
     */
    private volatile FloatingButton lastUsedInvoker;

    public static InvocationManager getInstance() {
        return INSTANCE;
    }

    public InvocationSettings getInvocationSettings() {
        return invocationSettings;
    }

    /**
     * Overwrites on each click, so only the most recent button is kept.
     */
    public void onFloatingButtonClicked(FloatingButton floatingButton) {
        lastUsedInvoker = floatingButton;
    }

    public FloatingButton getLastUsedInvoker() {
        return lastUsedInvoker;
    }
}
