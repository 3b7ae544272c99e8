package com.ba.keepalivesuit;

import android.app.Activity;

/**
 * Called by every job first with the current Activity; nothing is asked of it.
 */
public class PCU {
    public static void abc(Activity activity) {
    }
}
