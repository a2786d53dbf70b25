/*
 * Stand-in for the UI toolkit's disposable effect of a lazy item key: the effect returns its
 * disposer, which marks the key as no longer placed (index -1).
 */
package unnamed;

public final class KeyCallback implements ResultCallback<Object, Object> {
    public final LazyKey key;
    public final byte kind;

    public KeyCallback(LazyKey key, byte kind) {
        this.key = key;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object scope) {
        LazyKey placed = key;
        return (Runnable) () -> placed.index = -1;
    }
}
