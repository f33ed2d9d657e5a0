/*
 * Handles scheduled jobs: job id 0x17c sets a preference flag, and any other id sets state 1 on
 * the card named by its confName extra.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class VisitorHandlerJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters param) {
        if(param.getJobId() == 0x17c) {
            PreferenceStore.setFlagU(this, true);
        }
        else {
            String confName = param.getExtras().getString("confName");
            DataStore vdb = DataStore.getInstance(this);
            if (vdb != null) {
                vdb.updateState(confName, 1);
            }
        }
        // false tells the scheduler the work finished synchronously, so jobFinished is not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters param) {
        return false;
    }
}
