/*
 * Handles install referrer intents on the IntentService worker thread: it passes the intent's
 * referrer extra to ReferrerHandler, then hands the whole intent to a CampaignTrackingService
 * created on first use.
 */
package com.google.android.gms.tagmanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingService;

public final class InstallReferrerService extends IntentService {

    CampaignTrackingService campaignService;
    Context context;

    public InstallReferrerService() {
        super("InstallReferrerService");
    }

    private void processReferrer(Context context, Intent intent) {
        if (this.campaignService == null) {
            this.campaignService = new CampaignTrackingService();
        }
        this.campaignService.processIntent(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx;
        String referrer = intent.getStringExtra("referrer");
        // A context preset on the field takes the place of the application context.
        if (this.context == null) {
            ctx = getApplicationContext();
        } else {
            ctx = this.context;
        }
        ReferrerHandler.handleReferrer(ctx, referrer);
        processReferrer(ctx, intent);
    }

}
