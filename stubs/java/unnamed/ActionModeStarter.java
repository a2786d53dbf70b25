/*
 * Stand-in for the runnable that starts the toolbar's floating ActionMode on
 * the view's thread; when the platform declines, the session ends.
 */
package unnamed;

import android.view.ActionMode;

public final class ActionModeStarter implements Runnable {
    public final PlatformTextToolbar toolbar;
    public final ToolbarActionModeCallback callback;
    public final ToolbarCompletion session;
    public final byte kind;

    public ActionModeStarter(PlatformTextToolbar toolbar, ToolbarActionModeCallback callback, ToolbarCompletion session, byte kind) {
        this.toolbar = toolbar;
        this.callback = callback;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        ActionMode mode = toolbar.view.startActionMode(new FloatingActionModeCallback(callback), ActionMode.TYPE_FLOATING);
        if (mode == null) {
            session.awaiter.complete();
        } else {
            toolbar.actionMode = mode;
        }
    }
}
