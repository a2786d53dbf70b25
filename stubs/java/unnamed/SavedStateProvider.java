/*
 * Stand-in for the owner side of androidx.savedstate's SavedStateRegistryImpl: the owner and its lookup lambda.
 */
package unnamed;

public final class SavedStateProvider {
    public final SavedStateOwner owner;
    public final Callback<Object> onAttach;

    public SavedStateProvider(SavedStateOwner owner, Callback<Object> onAttach) {
        this.owner = owner;
        this.onAttach = onAttach;
    }
}
