/*
 * Clears the SDK's static state between tests by reflection: the singleton instances, the cached
 * key, the listener lists and PreferenceStore's flag ints, and then BleStatus through its setter.
 * ServerJobsTest calls reset first in setUp, before any getInstance.
 */
package com.evrivo.developmentkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: the SDK keeps its singletons and preference caches in statics, which outlive one
 * Robolectric test; each test starts them afresh.
 */
final class SdkReset {
    private SdkReset() {
    }

    static void reset() throws Exception {
        setStatic(ArcBlue.class, "instance", null);
        setStatic(DataStore.class, "instance", null);
        setStatic(GattSessionManager.class, "instance", null);
        setStatic(KeyDeriver.class, "cachedKey", null);
        for (Field field : PreferenceStore.class.getDeclaredFields()) {
            // Only static int fields whose names start with flag are set to -1; other
            // PreferenceStore statics keep their values.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getName().startsWith("flag")) {
                field.setAccessible(true);
                field.setInt(null, -1);
            }
        }
        setStatic(AuthEventBus.class, "listeners", null);
        setStatic(UpdateNotifier.class, "listeners", null);
        setStatic(AuthEventBus.class, "listenerNames", null);
        BleStatus.setActive(false);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class and throws
        // NoSuchFieldException when the name is absent; the null owner works because the field is
        // static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
