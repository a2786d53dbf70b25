/*
 * Stand-in (obfuscated name) for the runnable that starts the toolbar's floating ActionMode on
 * the view's thread; when the platform declines, the session ends.
 */
package unnamed;

import android.view.ActionMode;

public final class f9 implements Runnable {
    public final h9 toolbar;
    public final d9 callback;
    public final e9 session;
    public final byte kind;

    public f9(h9 toolbar, d9 callback, e9 session, byte kind) {
        this.toolbar = toolbar;
        this.callback = callback;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        ActionMode mode = toolbar.a.startActionMode(new wb0(callback), ActionMode.TYPE_FLOATING);
        if (mode == null) {
            session.a.complete();
        } else {
            toolbar.h = mode;
        }
    }
}
