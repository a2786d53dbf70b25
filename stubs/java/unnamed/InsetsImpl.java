/*
 * Stand-in for androidx.core's WindowInsetsCompat.Impl as far as root-insets bookkeeping goes.
 */
package unnamed;

import android.view.View;

public class InsetsImpl {
    public InsetsCompat rootInsets;
    public View rootView;

    public void setRootInsets(InsetsCompat rootInsets) {
        this.rootInsets = rootInsets;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
