/*
 * Runs the periodic statistics work. onStartJob starts an AsyncTask that first deletes older dlg
 * history and then updates detections. Returning true keeps the job open until onPostExecute calls
 * jobFinished without asking for a reschedule.
 */
package com.solmeto.thormobile.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import com.solmeto.thormobile.comproot.Provider;

/**
 * Deletes older DLG history and updates detections.
 */
public class StatisticsJobService extends JobService {

    public static final int JOB_ID = 2;

    @Override
    public boolean onStartJob(final JobParameters params) {
        new StatisticsJobServiceTask() {
            @Override
            protected void onPostExecute(Void aVoid) {
                jobFinished(params, false);
            }
        }.execute();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job stopped by the system is not retried. The background task is
        // not cancelled here.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static class StatisticsJobServiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Both calls run in sequence on the same background thread. An exception from the
            // first call would skip the update and leave jobFinished uncalled.
            Provider.getInstance().dlgHandler.deleteOlderHistory();
            Provider.getInstance().vectorNHandler.updateDetections();

            return null;
        }
    }
}
