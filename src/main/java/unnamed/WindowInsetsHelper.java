/*
 * Wraps a view's root window insets in an InsetsCompat and records both the compat and the view's
 * root view on its impl. Returns null when the view has no root insets, as with a detached view.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
    public static InsetsCompat getRootInsetsCompat(View view) {
        WindowInsets seed = view.getRootWindowInsets();
        if (seed == null) return null;
        InsetsCompat compat = InsetsCompat.from(null, seed);
        InsetsImpl rootImpl = compat.impl;
        rootImpl.setRootInsets(compat);
        rootImpl.setRootView(view.getRootView());
        return compat;
    }
}
