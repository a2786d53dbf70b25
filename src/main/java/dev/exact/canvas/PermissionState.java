/*
 * Holds an immutable permission status string together with two flags, whether a rationale should
 * be shown and whether the permission is permanently denied.
 */
package dev.exact.canvas;

public final class PermissionState {
    private final String state;
    private final boolean shouldShowRationale;
    private final boolean permanentlyDenied;

    public PermissionState(String state, boolean shouldShowRationale, boolean permanentlyDenied) {
        // Rejects a null state with NullPointerException; the two flags have no constraints.
        state.getClass();
        this.state = state;
        this.shouldShowRationale = shouldShowRationale;
        this.permanentlyDenied = permanentlyDenied;
    }

    public final String getState() {
        return this.state;
    }

    public final boolean getShouldShowRationale() {
        return this.shouldShowRationale;
    }

    public final boolean getPermanentlyDenied() {
        return this.permanentlyDenied;
    }
}
