/*
 * Stand-in (obfuscated name) for the toolbar's ActionMode callback: its actions, its view, and
 * the session completion it sets when the mode is destroyed.
 */
package unnamed;

import android.view.View;

public class d9 {
    public final e9 session;
    public final b9 onCreate;
    public final b9 onPrepare;
    public final View view;

    public d9(e9 session, b9 onCreate, b9 onPrepare, View view) {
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
        session.a.complete();
    }
}
