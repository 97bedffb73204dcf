package com.instabug.library.invocation.util;

/**
 * The screen edge the floating button sits on.
 */
public enum Edge {
    LEFT,
    RIGHT
}
