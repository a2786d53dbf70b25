/*
 * The container child views are attached to (FragmentContainer): finds a view by id and tells
 * whether the window already has its decor view.
 */
package unnamed;

import android.view.View;

public interface ViewAttacher {
    View findView(int id);

    boolean hasWindowDecor();
}
