package com.ralnotra.tech.bpm;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Robolectric makes a new application for every test, but the app's singletons are static: each
 * test starts them afresh, as a new process would.
 */
final class Singletons {
    private Singletons() {
    }

    static void reset() throws Exception {
        set(DeviceStorage.class, "instance", null);
        set(LanguageHelper.class, "instance", null);
        set(AppUpdateChecker.class, "lastCheckMs", 0L);
        Field shown = AppUpdateChecker.class.getDeclaredField("shown");
        shown.setAccessible(true);
        ((Set<?>) shown.get(null)).clear();
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
