package com.instabug.library;

/**
 * Drawable resources used by the library's views.
 */
public final class Drawables {

    public static final int FLOATING_BUTTON_ICON = R.drawable.floating_button_icon;

    private Drawables() {
    }
}
