/*
 * Stand-in for the UI toolkit's CombinedModifier: a modifier chain followed by one more element.
 */
package unnamed;

public final class ModifierChain implements ComposeState {
    public final ComposeState base;
    public final Object element;

    public ModifierChain(ComposeState base, Object element) {
        this.base = base;
        this.element = element;
    }

    @Override
    public Object getValue() {
        return element;
    }
}
