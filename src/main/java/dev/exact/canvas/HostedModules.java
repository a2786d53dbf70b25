/*
 * Holds a map of NativeModule instances by name, together with a HostedLifecycle created fresh for
 * each instance.
 */
package dev.exact.canvas;

import java.util.Map;

public final class HostedModules {
    private final Map<String, NativeModule> modules;
    private final HostedLifecycle lifecycle;

    @SuppressWarnings("unchecked")
    public HostedModules(Map<String, ? extends NativeModule> modules) {
        super();
        // The wildcard-typed map is kept by reference after an unchecked cast, so later changes
        // the caller makes to it stay visible here.
        this.modules = (Map<String, NativeModule>) modules;
        this.lifecycle = new HostedLifecycle();
    }

    public final HostedLifecycle getLifecycle() {
        return this.lifecycle;
    }

    public final Map<String, NativeModule> getModules() {
        return this.modules;
    }

}
