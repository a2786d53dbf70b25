/*
 * Stand-in for androidx.savedstate's SavedStateRegistry: restored state consumed by key.
 */
package unnamed;

import android.os.Bundle;

public class SavedStateRegistry {
    public Bundle restoredState;
    public boolean isRestored;

    /** Keeps the restored state; may run once only. */
    public void performRestore(Bundle savedState) {
        if (isRestored) throw new IllegalStateException("SavedStateRegistry was already restored.");
        restoredState = savedState == null ? null : savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        isRestored = true;
    }

    /** The state restored under the key, once: the key is removed as it is read. */
    public Bundle consumeRestoredStateForKey(String key) {
        if (!isRestored) throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        if (restoredState == null) return null;
        Bundle result = restoredState.getBundle(key);
        restoredState.remove(key);
        if (restoredState.isEmpty()) restoredState = null;
        return result;
    }
}
