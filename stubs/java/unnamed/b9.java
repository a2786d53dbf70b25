/*
 * Stand-in (obfuscated name) for the two toolbar actions a session passes its callback: kind 0
 * adds the items' menu entries, kind 1 gives the toolbar's items; both return Unit here, keeping
 * toolbar and items.
 */
package unnamed;

public final class b9 implements Callback {
    public final h9 toolbar;
    public final x12 items;
    public final byte kind;

    public b9(h9 toolbar, x12 items, byte kind) {
        this.toolbar = toolbar;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return kotlin.Unit.INSTANCE;
    }
}
