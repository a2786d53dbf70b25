/*
 * Stand-in for androidx.savedstate's SavedStateRegistryOwner (with LifecycleOwner).
 */
package unnamed;

public interface SavedStateOwner {
    Lifecycle getLifecycle();

    SavedStateRegistry getSavedStateRegistry();
}
