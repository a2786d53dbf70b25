/*
 * Provides a lifecycle and a saved-state registry that are usable at once. The constructor
 * restores with no saved bundle and then moves the registry straight to RESUMED. The two getters
 * return these fields.
 */
package unnamed;

public final class SavedStateLifecycleOwner implements SavedStateOwner {

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this, true);

    public final SavedStateController savedStateController;

    public SavedStateLifecycleOwner() {
        SavedStateProvider provider = new SavedStateProvider(this, new NotFoundCallback(this, (byte) 12));
        this.savedStateController = new SavedStateController(provider);

        // Restoring with null starts from no saved state, and it happens before the lifecycle is
        // set to RESUMED.
        savedStateController.performRestore(null);
        lifecycleRegistry.throwIfNotPresent("setCurrentState");
        lifecycleRegistry.setCurrentState(LifecycleState.RESUMED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateController.savedStateRegistry;
    }
}
