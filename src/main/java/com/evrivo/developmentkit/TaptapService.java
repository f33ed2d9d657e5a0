/*
 * A started, unbound foreground service. onStartCommand creates a low-importance channel, posts
 * the ongoing notification, goes foreground and loads the sensitivity and the enabled flag from
 * PreferenceStore. The static instance and the running flag let other SDK code reach the service
 * and stop it, and START_STICKY asks the system to restart it after it is killed.
 */
package com.evrivo.developmentkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The foreground service that keeps card authentication ready ("tap-tap"): it holds the
 * sensitivity and on/off settings and runs the tamper checks.
 */
public class TaptapService extends Service {
    private static final String CHANNEL_ID = "taptap";
    private static final int NOTIFICATION_ID = 5301;
    /**
     * Set in onCreate and cleared in onDestroy or shutdown; it is null whenever no service is
     * alive.
     */
    private static TaptapService instance;
    private static boolean running;

    private int sensitivity;
    private boolean enabled = true;

    static TaptapService getInstance() {
        return instance;
    }

    static boolean isRunning() {
        return running;
    }

    /** Ends the service, if it runs. */
    static void stopService() {
        // Copied into a local so that the null check and the calls see the same object.
        TaptapService service = instance;
        if (service != null) {
            service.stopForeground(true);
            service.stopSelf();
        }
        running = false;
    }

    /** Ends the service at once, as a tampering report requires. */
    static void shutdown() {
        stopService();
        // stopSelf only requests the stop, so instance is cleared here at once rather than waiting
        // for onDestroy.
        instance = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so this step is repeated on every
        // start command.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        running = true;
        // Stored settings are reloaded on every start command, replacing any values set through
        // onTaptapSensitivity or onTaptapEnable.
        sensitivity = PreferenceStore.getSensitivity(this);
        enabled = PreferenceStore.loadTaptapEnabled(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // A newer instance may already have replaced this one, so instance is cleared only if it
        // is still this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts the tamper and intrusion checks (they run on their own thread). */
    void securityCheckStart() {
        TamperChecker.startChecks(getApplicationContext(), ArcBlue.getInstance(getApplicationContext()));
    }

    void onTaptapSensitivity(int level) {
        sensitivity = level;
    }

    void onTaptapEnable(boolean value) {
        enabled = value;
    }

    int getSensitivity() {
        return sensitivity;
    }

    boolean isTaptapEnabled() {
        return enabled;
    }
}
