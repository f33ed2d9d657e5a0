/*
 * Runs environment checks on a background thread and reports a code to the tamper listeners when
 * one fails. runChecks first tests a 16-byte block built by makeSignatureBlock. The block's last
 * byte is a valid checksum only when the app is signed with the debug certificate or a debugger is
 * attached. If it fails that test, runChecks next checks for root indicators, then for permission
 * protection levels that disagree with the system, and then for an emulator. Every failing path
 * shuts down the service and kills its own process, and the code it returns goes to the listeners.
 * startChecks uses a static flag so that only one run starts at a time.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

final class TamperChecker {

    private static volatile boolean checksRunning = false;
    private static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");

    private static boolean hasSuFiles() {
        String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the checksum valid when a debugger is connected, even if the app is not debug-signed.
     */
    static byte[] generateVerifiedBytes(Context context) {
        boolean debuggerConnected = Debug.isDebuggerConnected();
        byte[] bytes = makeSignatureBlock(context);
        if (debuggerConnected) {
            bytes[bytes.length - 1] = Util.checksum(Util.copyRange(bytes, 0, bytes.length - 1));
        }
        return bytes;
    }

    /**
     * Returns -1 when nothing is found. Each retry loop rebuilds its input up to five times, and
     * one clean result clears the flag. For example, a block that is valid on the first build and
     * invalid on the second counts as clean.
     */
    private static int runChecks(Context context) {
        byte[] verified = generateVerifiedBytes(context);

        boolean tampered = true;

        if (Util.checksum(Util.copyRange(verified, 0, verified.length - 1)) == verified[verified.length - 1]) {
            int attempts = 0;
            while (attempts < 5) {
                verified = generateVerifiedBytes(context);
                if (Util.checksum(Util.copyRange(verified, 0, verified.length - 1)) != verified[verified.length -
                        1]) {
                    tampered = false;
                    break;
                }
                attempts++;
            }
            if (tampered) {
                // This path alone saves keys through ArcBlue before stopping.
                ArcBlue.saveKeys(context);
                TaptapService.shutdown();
                android.os.Process.killProcess(android.os.Process.myPid());
                return 51;
            }
        } else if (hasRootIndicators()) {
            TaptapService.shutdown();
            android.os.Process.killProcess(android.os.Process.myPid());
            return 56;
        } else {
            // The emulator check runs only when permissions are consistent. When they are
            // inconsistent, only the retry loop below decides the result.
            if (hasConsistentPermissions(context)) {
                if (isEmulator()) {
                    TaptapService.shutdown();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return 54;
                }
            } else {
                int attempts = 0;
                while (attempts < 5) {
                    if (hasConsistentPermissions(context)) {
                        tampered = false;
                        break;
                    }
                    attempts++;
                }
                if (tampered) {
                    TaptapService.shutdown();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return 53;
                }
            }
        }
        return -1;
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Starts from a block whose last byte is not its checksum. A random byte is written for each
     * signature, up to 16, and the checksum is made valid only when a signature's subject is the
     * debug principal. When the package is missing or a certificate fails to parse, the block as
     * built so far is returned.
     */
    private static byte[] makeSignatureBlock(Context context) {
        byte[] result = new byte[16];

        // Random block whose last byte is not its checksum
        do {
            Util.scrub(result);
        } while (Util.checksum(Util.copyRange(result, 0, 15)) == result[15]);

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert;

            for (int i = 0; i < signatures.length; i++) {
                if (i < 16) {
                    result[i] = Util.randomByte();
                }
                ByteArrayInputStream inputStream = new ByteArrayInputStream(signatures[i].toByteArray());
                cert = (X509Certificate) certFactory.generateCertificate(inputStream);
                if (cert.getSubjectX500Principal().equals(DEBUG_PRINCIPAL)) {
                    // Signed with the debug key: make the last byte a valid checksum
                    result[15] = Util.checksum(Util.copyRange(result, 0, 15));
                    return result;
                }
            }

        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ignores a call with a null argument or while a run is in progress. The flag is cleared
     * whether or not a code was reported.
     */
    static void startChecks(final Context context, final ArcBlue arcBlue) {
        if (checksRunning || context == null || arcBlue == null) {
            return;
        }

        checksRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = runChecks(context);
                if (result != -1) {
                    try {
                        TamperListenerRegistry.notifyListeners(context, result);
                    } catch (Exception e) {

                    } finally {
                        checksRunning = false;
                    }
                } else {
                    checksRunning = false;
                }
            }
        }).start();
    }

    /**
     * Compares each permission the app declares with the protection level the system reports for
     * it. No declared permissions, or any exception, counts as consistent.
     */
    private static boolean hasConsistentPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            PermissionInfo[] permissions = packageInfo.permissions;
            if (permissions != null) {
                int i = 0;
                while (true) {
                    if (i >= permissions.length) {
                        break;
                    }
                    int protectionLevel = packageManager.getPermissionInfo(
                            permissions[i].name, 0).protectionLevel;
                    if (permissions[i].protectionLevel != protectionLevel) {
                        return false;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    private static boolean hasRootIndicators() {
        return hasTestKeys() ||
                hasSuFiles() ||
                hasSuBinary();
    }

    /**
     * Calls the hidden android.os.SystemProperties.get by reflection and passes on any failure to
     * the caller.
     */
    private static String getSystemProperty(String key) throws Exception {
        Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
        Method getMethod = propertiesClass.getMethod("get", String.class);
        return (String) getMethod.invoke(propertiesClass, key);
    }

    /**
     * Runs "which su" and treats any output line as a hit. Any Throwable counts as no hit.
     */
    private static boolean hasSuBinary() {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec(new String[]{"/system/xbin/which", "su"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (bufferedReader.readLine() != null) {
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * True when any listed marker matches. The two property reads come first, so if either throws,
     * the Build checks are skipped and the result is false.
     */
    private static boolean isEmulator() {
        boolean result = false;

        try {
            if (!(getSystemProperty("ro.hardware").contains("goldfish")
                    || getSystemProperty("ro.product.model").equals("sdk")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT))) {
                result = false;
            } else {
                result = true;
            }

        } catch (Exception ignored) {
        }
        return result;
    }
}
