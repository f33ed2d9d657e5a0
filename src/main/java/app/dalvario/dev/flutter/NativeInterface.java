package app.dalvario.dev.flutter;

import app.dalvario.dev.interfaces.FlutterMethodChannel;

/**
 * The native bridge registers its own channel like any integration.
 */
public interface NativeInterface extends FlutterMethodChannel {
}
