/*
 * Stand-in for the runnable that finishes the toolbar's ActionMode on the
 * view's thread (kind 4).
 */
package unnamed;

public final class ActionModeFinisher implements Runnable {
    public final PlatformTextToolbar toolbar;
    public final byte kind;

    public ActionModeFinisher(PlatformTextToolbar toolbar, byte kind) {
        this.toolbar = toolbar;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (toolbar.actionMode != null) {
            toolbar.actionMode.finish();
        }
    }
}
