/*
 * Stand-in for the toolbar's ActionMode callback: its actions, its view, and
 * the session completion it sets when the mode is destroyed.
 */
package unnamed;

import android.view.View;

public class ToolbarActionModeCallback {
    public final ToolbarCompletion session;
    public final ToolbarAction onCreate;
    public final ToolbarAction onPrepare;
    public final View view;

    public ToolbarActionModeCallback(ToolbarCompletion session, ToolbarAction onCreate, ToolbarAction onPrepare, View view) {
        this.session = session;
        this.onCreate = onCreate;
        this.onPrepare = onPrepare;
        this.view = view;
    }

    public boolean onCreateActionMode() {
        onCreate.invoke();
        return true;
    }

    public boolean onPrepareActionMode() {
        onPrepare.invoke();
        return true;
    }

    public void onDestroyActionMode() {
        session.awaiter.complete();
    }
}
