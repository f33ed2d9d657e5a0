/*
 * Reports results to Flutter over a MethodChannel and mirrors log messages to the native service,
 * as a base for integration services. init must supply the channel before any callback is
 * delivered. InvokeCallback packs the success flag and message into a map and posts the channel
 * call to the main looper, while checkSetup throws as long as no channel is set. Information,
 * warning and error logs also go to nativeService.logToSentry with a level string, but debug logs
 * go only to the base logger.
 */
package app.dalvario.dev.services;

import android.os.Handler;
import android.os.Looper;

import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public abstract class BaseMethodChannelService extends BaseService implements FlutterThirdPartyIntegration {

    /**
     * Set only by init and null until then, so any callback that runs before init has no channel
     * to call.
     */
    MethodChannel channel;
    NativeService nativeService;
    public BaseMethodChannelService(String tag, NativeService nativeService) {
        super(tag);
        this.nativeService = nativeService;
    }

    public void init(MethodChannel methodChannel)
    {
        channel = methodChannel;
    }

    @Override
    public void InvokeCallback(String methodName, Boolean success, String message) {
        LogDebug(message);
        HashMap<String, Object> map = new HashMap<>();
        map.put("success", success);
        map.put("message", message);
        // The channel call is posted to the main thread's looper, so callers on any thread can
        // report. The message is logged at once but reaches Flutter only when the posted task
        // runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
                InvokeCallback(methodName, map)
        );
    }
    private void InvokeCallback(String methodName, HashMap<String, Object> result){
        channel.invokeMethod(methodName, result);
    }

    @Override
    public void checkSetup() {
        if(channel == null)
            throw new RuntimeException("Method channel has not been set in BaseMethodChannelService");
    }

    /* Logging */
    @Override
    public void LogInformation(String message) {
        super.LogInformation(message);
        nativeService.logToSentry("INFO", message);
    }

    @Override
    public void LogError(String message) {
        super.LogError(message);
        nativeService.logToSentry("ERROR", message);
    }

    @Override
    public void LogWarning(String message) {
        super.LogWarning(message);
        nativeService.logToSentry("WARNING", message);
    }

    @Override
    public void LogDebug(String message) {
        super.LogDebug(message);
    }
}
