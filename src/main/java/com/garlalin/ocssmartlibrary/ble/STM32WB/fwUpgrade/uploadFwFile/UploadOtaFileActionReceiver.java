/*
 * Translates the three FwUpgradeService actions into listener calls. Register it on the
 * LocalBroadcastManager with FwUpgradeService.getServiceActionFilter so it sees the upload's
 * broadcasts.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.uploadFwFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;

/**
 * Hands FwUpgradeService's broadcasts (progress, finish, error) to a listener.
 */
public class UploadOtaFileActionReceiver extends BroadcastReceiver {

    public interface UploadFinishedListener {
        void onUploadError(String errorDescription);

        /**
         * Receives the upload time in seconds that FwUpgradeService puts in EXTRA_UPLOAD_TIME.
         */
        void onUploadFinished(float average);

        void onUploadProgress(long numBytes);
    }

    private final UploadFinishedListener listener;

    public UploadOtaFileActionReceiver(UploadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing extra reads as 0 bytes, 0 seconds or a null message. Any other action is
        // ignored.
        if (FwUpgradeService.ACTION_UPLOAD_PROGRESS.equals(action)) {
            listener.onUploadProgress(intent.getLongExtra(FwUpgradeService.EXTRA_PROGRESS_BYTES, 0));
        } else if (FwUpgradeService.ACTION_UPLOAD_FINISHED.equals(action)) {
            listener.onUploadFinished(intent.getFloatExtra(FwUpgradeService.EXTRA_UPLOAD_TIME, 0f));
        } else if (FwUpgradeService.ACTION_UPLOAD_ERROR.equals(action)) {
            listener.onUploadError(intent.getStringExtra(FwUpgradeService.EXTRA_ERROR_MESSAGE));
        }
    }
}
