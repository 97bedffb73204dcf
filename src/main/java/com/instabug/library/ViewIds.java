package com.instabug.library;

/**
 * View ids of the library's views.
 */
public final class ViewIds {

    public static final int FLOATING_BUTTON_CONTAINER = R.id.floating_button_container;
    public static final int FLOATING_BUTTON = R.id.floating_button;

    private ViewIds() {
    }
}
