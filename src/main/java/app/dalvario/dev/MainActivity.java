/*
 * Holds the app-wide context in a static field and owns the single NativeService. Both are set in
 * configureFlutterEngine, so getStaticContext returns null, and the pause and resume forwards do
 * nothing, until Flutter has configured the engine.
 */
package app.dalvario.dev;

import android.content.Context;

import app.dalvario.dev.flutter.NativeService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start: builds NativeService when Flutter hands over its engine and forwards the
 * activity's pause and resume to it.
 */
public class MainActivity extends FlutterActivity {
    private static Context staticContext;
    private NativeService nativeService;

    public static Context getStaticContext() {
        return staticContext;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The application context is stored rather than the activity, so the static field does not
        // keep this activity alive.
        staticContext = getApplicationContext();
        nativeService = new NativeService(this);
        // init runs before the channels are registered, so the service is set up before any
        // channel call can reach it.
        nativeService.init();
        nativeService.registerMethodChannels(flutterEngine);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nativeService != null) {
            nativeService.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeService != null) {
            nativeService.onResume();
        }
    }
}
