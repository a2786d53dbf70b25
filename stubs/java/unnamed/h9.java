/*
 * Stand-in (obfuscated name) for the platform text toolbar: its view, an optional callback
 * factory, the floating ActionMode shown, the runnables that start and finish it off the view's
 * thread, and the session it replaces.
 */
package unnamed;

import android.view.ActionMode;
import android.view.View;

public final class h9 implements f22 {
    public final View a;
    public final ResultCallback b;
    public ToolbarHandle e = new ToolbarHandle();
    public ActionMode h;
    public Runnable i;
    public Runnable j;

    public h9(View view, ResultCallback callbackFactory) {
        this.a = view;
        this.b = callbackFactory;
    }
}
