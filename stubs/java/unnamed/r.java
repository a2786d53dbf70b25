/*
 * Stand-in (obfuscated name) for the runnable that finishes the toolbar's ActionMode on the
 * view's thread (kind 4).
 */
package unnamed;

public final class r implements Runnable {
    public final h9 toolbar;
    public final byte kind;

    public r(h9 toolbar, byte kind) {
        this.toolbar = toolbar;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (toolbar.h != null) {
            toolbar.h.finish();
        }
    }
}
