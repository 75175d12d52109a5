/*
 * Runs the scheduled policy check. onStartJob starts an AsyncTask that calls
 * policyHandler.checkUpdates off the main thread. Returning true keeps the job open until
 * onPostExecute calls jobFinished without asking for a reschedule.
 */
package com.solmeto.thormobile.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import com.solmeto.thormobile.comproot.Provider;

public class PolicyJobService extends JobService {

    public static final int JOB_ID = 1;

    @Override
    public boolean onStartJob(final JobParameters params) {
        new PolicyJobServiceTask() {
            @Override
            protected void onPostExecute(Void aVoid) {
                jobFinished(params, false);
            }
        }.execute();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job stopped by the system is dropped rather than retried. The
        // task is not cancelled here.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static class PolicyJobServiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Provider.getInstance().policyHandler.checkUpdates();

            return null;
        }
    }
}
