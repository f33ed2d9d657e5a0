// Stand-in for the Flutter embedding's DartExecutor. It plays the Dart side plainly: a call sent
// from the Dart side to a channel name reaches the handler registered for that name and its Result
// comes back to the sender; each call that native code makes reaches the Dart-side listeners.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side hears of the calls native code makes. */
    public interface DartListener {
        void onNativeCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<DartListener> listeners = new CopyOnWriteArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * Keyed by channel name with no codec; Flutter's messenger registers byte handlers through
     * setMessageHandler.
     */
    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Native calls reach listeners here as MethodCall objects; Flutter encodes them for the Dart
     * isolate.
     */
    @Override
    public void invokeMethod(String channel, MethodCall call) {
        for (DartListener listener : listeners) {
            listener.onNativeCall(channel, call);
        }
    }

    /** Dart side: sends a call to the channel; a channel nobody handles answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: listens to the calls native code makes. */
    public void addDartListener(DartListener listener) {
        listeners.add(listener);
    }
}
