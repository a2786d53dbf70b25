/*
 * Stand-in for the platform ActionMode callback that forwards to a ToolbarActionModeCallback.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class FloatingActionModeCallback extends ActionMode.Callback2 {
    public final ToolbarActionModeCallback callback;

    public FloatingActionModeCallback(ToolbarActionModeCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return callback.onCreateActionMode();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return callback.onPrepareActionMode();
    }

    /**
     * The toolkit's callback forwards menu item clicks to its wrapped callback, but this stub
     * ignores the item and always returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode();
    }
}
