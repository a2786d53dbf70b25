/*
 * Stand-in for androidx.core's WindowInsetsCompat: platform insets with their impl.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class InsetsCompat {
    public final WindowInsets insets;
    public final InsetsImpl impl = new InsetsImpl();

    public InsetsCompat() {
        this(null);
    }

    public InsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /** Wraps insets; with an attached view, its root insets and root view are recorded too. */
    public static InsetsCompat from(View view, WindowInsets insets) {
        if (insets == null) throw new NullPointerException("insets");
        InsetsCompat compat = new InsetsCompat(insets);
        if (view != null && view.isAttachedToWindow()) {
            WindowInsets root = view.getRootWindowInsets();
            compat.impl.setRootInsets(root == null ? null : new InsetsCompat(root));
            compat.impl.setRootView(view.getRootView());
        }
        return compat;
    }
}
