/*
 * Key whose equality and hash delegate entirely to its holder, so two keys with equal holders are
 * interchangeable as map keys.
 */
package unnamed;

public final class ValueKey extends KeyBase {
    public final ValueHolder holder;

    public ValueKey(ValueHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        return !(other instanceof ValueKey) ? false : this.holder.equals(((ValueKey)other).holder);
    }

    @Override
    public final int hashCode() {
        return this.holder.hashCode();
    }

    @Override
    public final ValueHolder getHolder() {
        return this.holder;
    }
}
