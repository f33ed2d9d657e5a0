/*
 * Lets an integration attach its own method channel to the engine passed in.
 */
package app.dalvario.dev.interfaces;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An integration with a channel of its own, registered on the engine after init.
 */
public interface FlutterMethodChannel {
    void registerMethodChannels(FlutterEngine flutterEngine);
}
