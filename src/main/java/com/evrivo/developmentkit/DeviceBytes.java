/*
 * Joins the make, model, device name and Android ID into bytes, which BlockCipher digests into the
 * device's default key. A changed Android ID gives a different key.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Bytes that stay the same on one device: its make, model and Android ID.
 */
final class DeviceBytes {
    private DeviceBytes() {
    }

    static byte[] deviceBytes(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Util.stringToBytes(Build.MANUFACTURER + Build.MODEL + Build.DEVICE + androidId);
    }
}
