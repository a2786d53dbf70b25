/*
 * Stand-in for androidx.savedstate's SavedStateRegistryController: owns the registry and restores it.
 */
package unnamed;

import android.os.Bundle;

public final class SavedStateController {
    public final SavedStateProvider provider;
    public final SavedStateRegistry savedStateRegistry = new SavedStateRegistry();

    public SavedStateController(SavedStateProvider provider) {
        this.provider = provider;
    }

    /** Restores the registry; it must run before the owner's lifecycle leaves INITIALIZED/CREATED. */
    public void performRestore(Bundle savedState) {
        Lifecycle lifecycle = provider.owner.getLifecycle();
        if (lifecycle != null && lifecycle.getCurrentState().compareTo(LifecycleState.STARTED) >= 0) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }
        savedStateRegistry.performRestore(savedState);
    }
}
