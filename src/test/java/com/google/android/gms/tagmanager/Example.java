/*
 * Runnable walkthrough written as a Robolectric test without assertions: it drives TagManager
 * through a container, data layer pushes, a preview URI and dispatch, then InstallReferrerService,
 * then ClearCacheService's scheduled job, printing each result to standard output. The steps share
 * one application context, so the preference files and the cache folder they print are the same
 * ones the services wrote.
 */
package com.google.android.gms.tagmanager;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.analytics.CampaignTrackingService;
import com.google.android.leanbacklauncher.ClearCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The start: plays the Android host and the app's own calls, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        TagManager tagManager = TagManager.getInstance(app);
        // The handler prints each event that reaches container C-ONE.
        ContainerHolder holder = tagManager.addContainer("C-ONE", event -> System.out.println("container C-ONE got event: " + event));
        Map<String, Object> update = new HashMap<>();
        update.put("event", "openScreen");
        // An update with an "event" key is what gets passed on to containers.
        tagManager.getDataLayer().push(update);
        Map<String, Object> lasting = new HashMap<>();
        // The "lifetime" of "1d" inside "gtm" makes the other keys of this push, here "user",
        // persist for a day.
        lasting.put("gtm", Map.of("lifetime", "1d"));
        lasting.put("user", Map.of("name", "ann"));
        tagManager.getDataLayer().push(lasting);
        // Newlines are replaced so the multi-line model prints on one line.
        System.out.println("data layer: " + tagManager.getDataLayer().toString().replace("\n", " "));
        // A URI with both id and preview is accepted and sets C-ONE's preview path to "v7".
        boolean accepted = tagManager.handlePreviewUri(Uri.parse("app://preview?id=C-ONE&preview=v7"));
        System.out.println("preview URI accepted: " + accepted + ", C-ONE preview path: " + holder.getPreviewPath());
        tagManager.dispatch();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TagManager");
        // The last message logged under the tag tells how the dispatch call was handled.
        System.out.println("dispatch: " + logs.get(logs.size() - 1).msg);

        Intent intent = new Intent(app, InstallReferrerService.class).putExtra("referrer", "utm_source=store&utm_medium=banner");
        // handleIntent runs the service's intent handling synchronously, so both preference files
        // already hold the referrer on the next line.
        Robolectric.buildIntentService(InstallReferrerService.class, intent).create().handleIntent();
        System.out.println("referrer kept: " + app.getSharedPreferences(ReferrerHandler.PREFERENCES_NAME, 0).getString(ReferrerHandler.REFERRER_KEY, null)
                + ", campaign tracking got: " + app.getSharedPreferences(CampaignTrackingService.PREFERENCES_NAME, 0).getString("referrer", null));

        new File(app.getCacheDir(), "thumbnail.png").createNewFile();
        System.out.println("cache before: " + Arrays.toString(app.getCacheDir().list()));
        ClearCacheService.scheduleClearCache(app);
        // The first pending job is the one just scheduled, since the scheduler was empty before.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        System.out.println("pending job: id " + job.getId() + ", service " + job.getService().getClassName() + ", min latency " + job.getMinLatencyMillis());
        ClearCacheService service = Robolectric.buildService(ClearCacheService.class).create().get();
        // JobParameters is built directly from the job's id and extras, with the remaining
        // arguments null, zero or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        CountDownLatch cleared = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this countdown
        // runs, any task queued on it earlier has finished before the cache is listed again.
        AsyncTask.SERIAL_EXECUTOR.execute(cleared::countDown);
        cleared.await();
        System.out.println("cache after: " + Arrays.toString(app.getCacheDir().list()));
    }
}
