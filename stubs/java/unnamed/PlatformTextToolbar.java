/*
 * Stand-in for the platform text toolbar: its view, an optional callback
 * factory, the floating ActionMode shown, the runnables that start and finish it off the view's
 * thread, and the session it replaces.
 */
package unnamed;

import android.view.ActionMode;
import android.view.View;

public final class PlatformTextToolbar implements ToolbarSessionOwner {
    public final View view;
    public final ResultCallback callbackFactory;
    public ToolbarHandle previousSession = new ToolbarHandle();
    public ActionMode actionMode;
    public Runnable startRunnable;
    public Runnable finishRunnable;

    public PlatformTextToolbar(View view, ResultCallback callbackFactory) {
        this.view = view;
        this.callbackFactory = callbackFactory;
    }
}
