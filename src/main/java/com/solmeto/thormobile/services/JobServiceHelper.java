/*
 * Wraps JobScheduler for the job services, with each job keyed by an integer id. scheduleJob adds
 * a periodic job that needs any network, but only when no pending job has that id. cancelJob
 * removes the job, and isJobRunning reports whether it is pending.
 */
package com.solmeto.thormobile.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class JobServiceHelper {

    public static <T> void scheduleJob(Context context, Class<T> jobServiceClass,
                                       long recurrenceTimeInMillis, int jobId) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        // An existing id is left as it is. Calling again with a new interval or class therefore
        // has no effect unless the job is cancelled first.
        boolean jobExists = false;

        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                jobExists = true;
                break;
            }
        }

        if (!jobExists) {
            ComponentName componentName = new ComponentName(context, jobServiceClass);
            JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, componentName);
            // JobScheduler raises intervals below its minimum period to that minimum.
            jobBuilder.setPeriodic(recurrenceTimeInMillis);

            // job requires network connectivity
            jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            jobScheduler.schedule(jobBuilder.build());
        }
    }

    public static void cancelJob(Context context, int jobId) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        jobScheduler.cancel(jobId);
    }

    /**
     * The method checks pending jobs, so it returns true for a job that is scheduled but not
     * currently executing.
     */
    public static boolean isJobRunning(Context context, int jobId) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                return true;
            }
        }

        return false;
    }
}
