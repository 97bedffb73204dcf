package com.instabug.library.invocation;

import com.instabug.library.floatingbutton.FloatingButton;

/**
 * Invocation settings; the floating button reads its edge and offset from here.
 */
public class InvocationSettings {

    private final FloatingButton.FloatingButtonParams floatingButtonParams = new FloatingButton.FloatingButtonParams();

    public FloatingButton.FloatingButtonParams getFloatingButtonParams() {
        return floatingButtonParams;
    }
}
