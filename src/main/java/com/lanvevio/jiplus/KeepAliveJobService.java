/*
 * Job service whose every start calls CrashReportSetup.cancelKeepAlive, then reports the work
 * finished with nothing to reschedule.
 */
package com.lanvevio.jiplus;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class KeepAliveJobService extends JobService {
    @Override public boolean onStartJob(JobParameters params) { CrashReportSetup.cancelKeepAlive(this); return false; }
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
