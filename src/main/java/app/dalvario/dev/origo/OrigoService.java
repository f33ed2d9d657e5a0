/*
 * Implements the shared lifecycle for Origo with a single flag set by init, while the other hooks
 * only log. integrationIsLoaded reports that flag, so it is false until init runs, and logout does
 * not clear it.
 */
package app.dalvario.dev.origo;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;
import app.dalvario.dev.services.BaseMethodChannelService;

/**
 * The Origo integration. It follows the shared lifecycle and reports itself loaded once init has
 * run; it has no channel of its own.
 */
public class OrigoService extends BaseMethodChannelService implements OrigoInterface, FlutterThirdPartyIntegration {

    private final MainActivity activity;
    /**
     * Boxed Boolean starting at false; once init has run it never returns to false.
     */
    private Boolean origoInitialised = false;

    public OrigoService(MainActivity activity, NativeService nativeService) {
        // The tag passed up becomes the log tag for every message below.
        super("OrigoService", nativeService);
        this.activity = activity;
    }

    @Override
    public void init() {
        LogDebug("Initialising Origo");
        origoInitialised = true;
    }

    /**
     * With no channel of its own there is nothing to check beyond init having run.
     */
    @Override
    public void checkSetup() {
        if (!origoInitialised) {
            LogWarning("Origo setup checked before init");
        }
    }

    @Override
    public Boolean integrationIsLoaded() {
        return origoInitialised;
    }

    @Override
    public void onPause() {
        LogDebug("onPause...");
    }

    @Override
    public void onResume() {
        LogDebug("onResume...");
    }

    @Override
    public void runLogoutProcess() {
        LogInformation("Origo logged out");
    }
}
