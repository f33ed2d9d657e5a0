/*
 * Runs an over-the-air firmware upload through one shared instance: it chooses which files to send
 * (application, stack or both), starts the upload service, listens to that service's local
 * broadcasts and passes results to observers through one shared Observable. setFwServiceControl
 * has to be called before StartUploadProcess, because appContext is read while sizing the files
 * and registering the receiver. Receiver callbacks feed updateProgress and mOnUploadFinished. When
 * both files are present, finishing the first upload starts the stack upload as a second stage.
 * The static secondStage flag decides which progress counter each new byte count goes into.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.uploadFwFile.UploadOtaFileActionReceiver;

import java.util.Observable;

public class FwServiceControl {
    private Uri fwFileUri;
    private long fwTotalSize = 0;
    private long appProgressBytes = 0;
    private long stackProgressBytes = 0;
    private static Context appContext;
    private static Node otaNode;
    private static FwServiceControl instance;
    private static MyObservable observable;
    private static int currentProcess;
    /**
     * False during the first upload. mOnUploadFinished sets it to true once process 9 finishes,
     * and only setFwServiceControl sets it back to false.
     */
    private static boolean secondStage = false;
    private BroadcastReceiver uploadReceiver = null;

    private FwServiceControl() {
    }

    /**
     * Created on the first call and reused afterwards, so the progress counters and the receiver
     * survive between callers.
     */
    static public FwServiceControl getSharedInstance() {

        if (instance == null) {
            instance = new FwServiceControl();
        }
        return instance;
    }

    /**
     * Metodo que obtiene la instancia del Observable y le añade los Observer
     */
    public static void setConnectionObserver() {
        observable = MyObservable.getObservableInstance();
        observable.addObserver(FwUpdateManager.getFwUpManInstance());
    }

    /**
     * Clearing secondStage here makes a new run start in the first stage, so progress goes to
     * appProgressBytes.
     */
    public static void setFwServiceControl(Node otaNode_, Context context) {
        otaNode = otaNode_;
        secondStage = false;
        appContext = context;
    }

    public void StartUploadProcess() {
        int process;
        Long startAddress = null;

        // Counters from an earlier run are cleared so they don't inflate the new percentage.
        fwFileUri = null;
        fwTotalSize = getFwFilesSizeInBytes();
        appProgressBytes = 0;
        stackProgressBytes = 0;

        if (FwUpdateUtils.hasFwApp() && FwUpdateUtils.hasFwStack()) {
            // Primero la aplicacion y despues la pila
            startAddress = Math.max(73728L, Math.min(73728L, 356352L));
            process = 9;
            fwFileUri = FwUpdateUtils.getAppFwFile();
        } else if (!FwUpdateUtils.hasFwApp()) {
            if (FwUpdateUtils.hasFwStack()) {
                // Solo la pila
                startAddress = Math.max(73728L, Math.min(188416L, 356352L));
                process = 1;
                fwFileUri = FwUpdateUtils.getStackFwFile();
            } else {
                // With neither file, fwFileUri stays null, so the run ends with FW_UPDATE_ERROR.
                process = 0;
            }
        } else {
            // Solo la aplicacion
            startAddress = Math.max(73728L, Math.min(73728L, 356352L));
            process = 2;
            fwFileUri = FwUpdateUtils.getAppFwFile();
        }
        if (fwFileUri != null) {
            if (startAddress != null) {
                startUpload(fwFileUri, process, startAddress, otaNode);
                registerUploadReceiver();
            } else {
                onUpdateResult("FW_UPDATE_ERROR");
            }
        } else {
            onUpdateResult("FW_UPDATE_ERROR");
        }
    }

    private void registerUploadReceiver() {
        // Guarded so that repeated runs don't register a second receiver, which would deliver each
        // broadcast twice.
        if (uploadReceiver == null) {
            uploadReceiver = new UploadOtaFileActionReceiver(uploadListener);

            LocalBroadcastManager.getInstance(appContext).
                    registerReceiver(uploadReceiver, FwUpgradeService.getServiceActionFilter());
        }
    }

    private void setCurrentProcess(int process) {
        currentProcess = process;
    }

    private void startUpload(Uri uri, int process, long address, Node node) {
        FwUpgradeService.startUploadService(appContext, node, uri, process, address);
        setCurrentProcess(process);
    }

    public int getCurrentProcessFW() {

        return currentProcess;
    }

    /**
     * Method to get the total size of the files;
     *
     * @return total size in bytes.
     */
    public long getFwFilesSizeInBytes() {
        long bytes = 0;

        if (FwUpdateUtils.hasFwApp()) {
            bytes += FwUpdateUtils.getAppFwFileLength(appContext);
        }
        if (FwUpdateUtils.hasFwStack()) {
            bytes += FwUpdateUtils.getStackFwFileLength(appContext);
        }
        return bytes;
    }

    public int getRemainingProgressInPercent() {
        int init = 0;
        if (appProgressBytes > 0) {
            // 243 is added for each counter that has started. With fwTotalSize 10000 and
            // appProgressBytes 4757, the progress is 5000, which gives 50 percent.
            init += 243;
        }
        if (stackProgressBytes > 0) {
            init += 243;
        }

        int ret = 0;
        try {
            if (fwTotalSize == 0) {
                //No files to be uploaded
                return 0;
            }
            long progress = appProgressBytes + (stackProgressBytes + init);
            long totalProgress = progress * 100 / fwTotalSize;
            int i = (int) totalProgress;
            // Capped at 100, because the added offsets can push the sum past fwTotalSize.
            ret = (i > 100) ? 100 : i;
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }
        return (ret >= 0) ? ret : 0;
    }

    /**
     * Method to manage the FW upload notification.
     */
    public void mOnUploadFinished(float mAverageUpload) {
        // Any process other than 9 reports FW_UPDATE_VALIDATE when it finishes, and that includes
        // the second-stage process 10.
        if (getCurrentProcessFW() != 9) {
            onUpdateResult(FwUpdateManager.FW_UPDATE_VALIDATE);
        }

        // Runs only on the first finish of process 9. Starting process 10 changes currentProcess,
        // so the next finish takes the validate branch above.
        if ((getCurrentProcessFW() == 9) && !secondStage) {
            secondStage = true;
            Long startAddress = Math.max(73728L, Math.min(188416L, 356352L));
            if (FwUpdateUtils.getStackFwFile() != null) {
                fwFileUri = FwUpdateUtils.getStackFwFile();
                startUpload(fwFileUri, 10, startAddress, otaNode);
            } else {
                onUpdateResult("FW_UPDATE_ERROR");
            }
        }
    }

    /**
     * Metodo que notifica a los Observer el resultado de la actualizacion
     *
     * @param value resultado que se notifica
     */
    public void onUpdateResult(String value) {
        // Fetched lazily, so results can be published even if setConnectionObserver was never
        // called.
        if (observable == null) {
            observable = MyObservable.getObservableInstance();
        }
        observable.notifyResult(value);
    }

    public void removeObservers() {
        // Removing observers also detaches FwUpdateManager, so setConnectionObserver has to be
        // called again before another run reports to it.
        if (observable != null)
            observable.deleteObservers();
        unregisterUploadReceiver();
    }

    private void unregisterUploadReceiver() {
        if (uploadReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    public void resetPercentStatus() {
        // With fwTotalSize at 0, getRemainingProgressInPercent returns 0 until StartUploadProcess
        // recomputes the size.
        fwTotalSize = 0;
        appProgressBytes = 0;
        stackProgressBytes = 0;
    }

    public void updateProgress(long progress_bytes) {

        // The value replaces the counter rather than adding to it, since it is the running byte
        // count of the current stage.
        if (!secondStage) {
            appProgressBytes = progress_bytes;
        } else {
            stackProgressBytes = progress_bytes;
        }
    }

    /**
     * Errors go straight to observers and the receiver stays registered until removeObservers.
     */
    private UploadOtaFileActionReceiver.UploadFinishedListener uploadListener = new UploadOtaFileActionReceiver.UploadFinishedListener() {
        @Override
        public void onUploadError(String errorDescription) {
            onUpdateResult("FW_UPDATE_ERROR");
        }

        @Override
        public void onUploadFinished(float average) {

            mOnUploadFinished(average);
        }

        @Override
        public void onUploadProgress(long num_bytes) {
            updateProgress(num_bytes);
        }
    };

    /**
     * Creamos una clase para poder tener el Observable en varias clases pero que sea el mismo.
     */
    public static class MyObservable extends Observable {
        public String name = "Observable";

        private static MyObservable instance;

        private MyObservable() {
        }

        public static MyObservable getObservableInstance()
        {
            if (instance == null)
            {
                instance = new MyObservable();
            }
            return instance;
        }
        public void notifyResult(String val) {
            // Observable.notifyObservers does nothing unless the changed flag is set, so each
            // result has to set it first.
            this.setChanged();
            this.notifyObservers(val);
        }
    }



}
