/*
 * Clears the CacheStore as a one-off background job: scheduleClearCache queues it, onStartJob
 * hands the parameters to an AsyncTask, which clears the cache and calls jobFinished itself.
 */
package com.google.android.leanbacklauncher;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.cache.store.CacheStore;

public class ClearCacheService extends JobService {
    ClearCacheTask clearTask;

    // Clears the cache off the main thread, then reports the job as done.
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        JobParameters jobParameters;

        ClearCacheTask(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(Void... params) {
            CacheStore.getInstance(ClearCacheService.this.getApplicationContext()).clearCache();
            // Passing false means the job is not rescheduled after this run.
            ClearCacheService.this.jobFinished(this.jobParameters, false);
            return null;
        }
    }

    /**
     * Fixed job id 1 means a new call replaces any pending clear job instead of adding a second.
     */
    public static void scheduleClearCache(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(1, new ComponentName(context, ClearCacheService.class)).setMinimumLatency(0L).build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.clearTask = new ClearCacheTask(params);
        this.clearTask.execute();
        // Returning true keeps the job open until the task calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        this.clearTask.cancel(true);
        // Returning false asks the system not to retry a stopped job.
        return false;
    }
}
