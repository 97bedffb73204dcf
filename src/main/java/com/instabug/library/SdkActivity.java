package com.instabug.library;

import android.app.Activity;

/**
 * Base of the library's own screens; the floating button is never shown on one.
 */
public class SdkActivity extends Activity {
}
