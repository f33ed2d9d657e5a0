// Stand-in for the Flutter embedding's BinaryMessenger: the link between a MethodChannel and the
// Dart side (see DartExecutor).
package io.flutter.plugin.common;

/**
 * Flutter's version carries ByteBuffer messages.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
