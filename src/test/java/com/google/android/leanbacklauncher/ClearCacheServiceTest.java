/*
 * Tests ClearCacheService's job: repeated scheduling leaves one pending job with id 1, run by the
 * service, with no minimum latency. Running the job empties the cache folder recursively but keeps
 * the folder, then finishes without asking for a reschedule, and stopping it cancels the clearing
 * task. Each test resets the CacheStore singleton so it binds to that test's application.
 */
package com.google.android.leanbacklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.AsyncTask;

import com.cache.store.CacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClearCacheService service;
    private JobParameters params;

    @Before
    public void scheduleAndStartService() {
        // The cache store singleton outlives a test, while each test gets a new application.
        ReflectionHelpers.setStaticField(CacheStore.class, "instance", null);
        ClearCacheService.scheduleClearCache(app);
        // A second call still leaves one pending job, so repeated scheduling does not pile up
        // jobs.
        ClearCacheService.scheduleClearCache(app);
        List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(1, job.getId());
        assertEquals(ClearCacheService.class.getName(), job.getService().getClassName());
        assertEquals(0, job.getMinLatencyMillis());
        // JobParameters is built directly from the job's id and extras, with the remaining
        // arguments null, zero or false.
        params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        service = Robolectric.buildService(ClearCacheService.class).create().get();
    }

    @Test
    public void theScheduledJobEmptiesTheCacheFolder() throws Exception {
        File cache = app.getCacheDir();
        new File(cache, "a.tmp").createNewFile();
        new File(cache, "b.tmp").createNewFile();
        new File(cache, "sub").mkdir();
        // A file inside a subfolder checks that clearing descends into folders and removes them
        // too.
        new File(cache, "sub/c.tmp").createNewFile();

        assertTrue(service.onStartJob(params));
        ((AsyncTask<?, ?, ?>) service.clearTask).get();
        assertTrue(cache.isDirectory());
        assertEquals(0, cache.list().length);
        // The job reports itself finished and asks for no reschedule.
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void stoppingTheJobCancelsTheTask() {
        service.onStartJob(params);
        // onStopJob returns false, so the stopped job is not to be retried, and the running task
        // is cancelled.
        assertFalse(service.onStopJob(params));
        assertTrue(((AsyncTask<?, ?, ?>) service.clearTask).isCancelled());
    }
}
