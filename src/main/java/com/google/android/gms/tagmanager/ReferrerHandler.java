/*
 * Writes a non-null install referrer into private shared preferences under a fixed file and key,
 * overwriting any earlier one; a null referrer is only logged and nothing is written.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

/**
 * Keeps the install referrer in the app's preferences.
 */
class ReferrerHandler {
    static final String PREFERENCES_NAME = "gtm_install_referrer";
    static final String REFERRER_KEY = "referrer";

    static void handleReferrer(Context context, String referrer) {
        if (referrer == null) {
            Logger.w("Install referrer is missing, nothing is kept.");
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(REFERRER_KEY, referrer).apply();
    }
}
