/*
 * Immutable pair of an app's string data map and an isNew flag, passed to the app hooks of hatches
 * and modules.
 */
package dev.exact.canvas;

import java.util.Map;

public final class ExactApp {
    private final Map<String, String> data;
    private final boolean isNew;

    public ExactApp(Map<String, String> data, boolean isNew) {
        this.data = data;
        this.isNew = isNew;
    }

    public final Map<String, String> getData() {
        return this.data;
    }

    public final boolean isNew() {
        return this.isNew;
    }
}
