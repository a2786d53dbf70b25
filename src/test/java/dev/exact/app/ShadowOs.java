package dev.exact.app;

import android.system.Os;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The process environment for Robolectric, whose Os has no native libcore behind it: setenv,
 * getenv and environ work on one map that starts as the JVM's environment.
 */
@Implements(Os.class)
public class ShadowOs {
    private static final Map<String, String> ENVIRONMENT = new TreeMap<>(System.getenv());

    @Implementation
    protected static String[] environ() {
        synchronized (ENVIRONMENT) {
            return ENVIRONMENT.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
        }
    }

    @Implementation
    protected static String getenv(String name) {
        synchronized (ENVIRONMENT) {
            return ENVIRONMENT.get(name);
        }
    }

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        synchronized (ENVIRONMENT) {
            if (overwrite || !ENVIRONMENT.containsKey(name)) {
                ENVIRONMENT.put(name, value);
            }
        }
    }

    @Implementation
    protected static void unsetenv(String name) {
        synchronized (ENVIRONMENT) {
            ENVIRONMENT.remove(name);
        }
    }
}
