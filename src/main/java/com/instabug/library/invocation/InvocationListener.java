package com.instabug.library.invocation;

/**
 * The caller's listener, asked for an invocation when the floating button is tapped.
 */
public interface InvocationListener {

    void onInvocationRequested();
}
