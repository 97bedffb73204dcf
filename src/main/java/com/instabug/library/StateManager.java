package com.instabug.library;

/**
 * Holds the SDK state; ENABLED until a caller sets another.
 */
public class StateManager {

    private static final StateManager INSTANCE = new StateManager();

    private volatile SdkState state = SdkState.ENABLED;

    public static StateManager getInstance() {
        return INSTANCE;
    }

    public SdkState getState() {
        return state;
    }

    public void setState(SdkState state) {
        this.state = state;
    }
}
