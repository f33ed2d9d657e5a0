// Stand-in for androidx's LocalBroadcastManager (androidx is not served here): broadcasts inside
// the process, each delivered on the main thread to the receivers whose filter matches it.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver is the map key, so registering it again replaces its earlier filter.
        // androidx instead keeps every filter a receiver was registered with.
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            // Only the action is compared here. androidx matches the whole IntentFilter, including
            // type, scheme, data and categories.
            if (entry.getValue().hasAction(intent.getAction())) {
                matched = true;
                BroadcastReceiver receiver = entry.getKey();
                handler.post(() -> {
                    if (receivers.containsKey(receiver)) {
                        receiver.onReceive(appContext, intent);
                    }
                });
            }
        }
        return matched;
    }
}
