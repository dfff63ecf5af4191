/*
 * Stand-in for the analytics library's CampaignTrackingService, which may not be used here. It
 * keeps the intent's "referrer" in its own preferences file and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.Intent;

public class CampaignTrackingService {
    public static final String PREFERENCES_NAME = "campaign_tracking";

    public CampaignTrackingService() {
    }

    public void processIntent(Context context, Intent intent) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("referrer", intent.getStringExtra("referrer")).apply();
    }
}
