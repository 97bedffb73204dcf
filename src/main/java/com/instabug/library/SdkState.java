package com.instabug.library;

/**
 * Whether the SDK is turned on.
 */
public enum SdkState {
    ENABLED,
    DISABLED
}
