package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * Uploads a firmware file to a lock's OTA node and reports progress, finish and error as local
 * broadcasts on getServiceActionFilter().
 */
public class FwUpgradeService {
    public static final String ACTION_UPLOAD_PROGRESS = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_PROGRESS";
    public static final String ACTION_UPLOAD_FINISHED = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_FINISHED";
    public static final String ACTION_UPLOAD_ERROR = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_ERROR";
    public static final String EXTRA_PROGRESS_BYTES = "progressBytes";
    public static final String EXTRA_UPLOAD_TIME = "uploadTime";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    public static IntentFilter getServiceActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPLOAD_PROGRESS);
        filter.addAction(ACTION_UPLOAD_FINISHED);
        filter.addAction(ACTION_UPLOAD_ERROR);
        return filter;
    }

    /**
     * The transfer itself is not written yet (the firmware issue brings it): every upload ends at
     * once in an error broadcast.
     */
    public static void startUploadService(Context context, Node node, Uri file, int process, long address) {
        Intent error = new Intent(ACTION_UPLOAD_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, "firmware upload is not available");
        LocalBroadcastManager.getInstance(context).sendBroadcast(error);
    }
}
