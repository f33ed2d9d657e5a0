/*
 * Every integration implements all seven methods; integrationIsLoaded is what gates calls such as
 * those in StidMethodChannelFactory.
 */
package app.dalvario.dev.interfaces;

/**
 * Lifecycle that NativeService drives on every integration.
 */
public interface FlutterThirdPartyIntegration {
    void init();

    void checkSetup();

    void onPause();

    void onResume();

    void runLogoutProcess();

    Boolean integrationIsLoaded();

    void InvokeCallback(String methodName, Boolean success, String message);
}
