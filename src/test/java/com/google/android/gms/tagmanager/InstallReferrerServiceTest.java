/*
 * Checks that InstallReferrerService writes an intent's referrer to ReferrerHandler's preferences
 * and, through its CampaignTrackingService, to that service's preferences, and that an intent
 * without a referrer writes nothing.
 */
package com.google.android.gms.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent referrerIntent(String referrer) {
        return new Intent(app, InstallReferrerService.class).putExtra("referrer", referrer);
    }

    private String kept(String preferences) {
        // Both preference files use the key "referrer", so one helper reads either.
        return app.getSharedPreferences(preferences, 0).getString("referrer", null);
    }

    @Test
    public void theServiceKeepsTheReferrerAndHandsTheIntentOn() {
        InstallReferrerService service = Robolectric.buildIntentService(InstallReferrerService.class, referrerIntent("utm_source=store&utm_medium=banner"))
                .create().handleIntent().get();
        assertEquals("utm_source=store&utm_medium=banner", kept(ReferrerHandler.PREFERENCES_NAME));
        assertEquals("utm_source=store&utm_medium=banner", kept(CampaignTrackingService.PREFERENCES_NAME));

        CampaignTrackingService campaignService = service.campaignService;
        // A second intent handled directly by the same instance overwrites both stored values with
        // the newer referrer.
        service.onHandleIntent(referrerIntent("utm_source=tv"));
        assertEquals("utm_source=tv", kept(ReferrerHandler.PREFERENCES_NAME));
        assertEquals("utm_source=tv", kept(CampaignTrackingService.PREFERENCES_NAME));
        // The same CampaignTrackingService object is reused across intents rather than created per
        // intent.
        assertSame(campaignService, service.campaignService);
    }

    @Test
    public void anIntentWithoutAReferrerKeepsNothing() {
        // With no "referrer" extra, nothing may be written, not even a null value.
        Robolectric.buildIntentService(InstallReferrerService.class, new Intent(app, InstallReferrerService.class)).create().handleIntent();
        assertFalse(app.getSharedPreferences(ReferrerHandler.PREFERENCES_NAME, 0).contains("referrer"));
    }
}
