/*
 * Contract for a context menu: showing and dismissing it, reporting whether it is visible, and
 * handling clicks, long clicks, selection and checked state.
 */
package unnamed;

import android.content.Context;

public interface ContextMenuHandler {
    void setChecked(MenuItem item, boolean enabled);

    public boolean handleClick(MenuEntry entry);

    public void attach(Checkable checkable);

    boolean isShowing();

    void dismiss();

    void show(Context context, MenuItem item);

    boolean handleLongClick(MenuEntry entry);

    boolean onItemSelected(MenuAction event);
}
