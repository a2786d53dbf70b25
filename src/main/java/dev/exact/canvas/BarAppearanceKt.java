/*
 * Decodes bar-appearance flags and applies them to a window's system bars through its
 * WindowInsetsController. It also prepares dialog windows to draw edge to edge behind transparent
 * bars.
 */
package dev.exact.canvas;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import unnamed.Equality;

public final class BarAppearanceKt {
    public static final BarAppearance barAppearance(int flags) {
        // The first two values are true when bits 2 and 1 are clear, and the third when bit 4 is
        // set, so flags 5 gives true, false, true.
        return new BarAppearance((flags & 2) == 0, (flags & 1) == 0, (flags & 4) != 0);
    }

    public static final boolean applyBarAppearance(Window window, BarAppearance barAppearance, Boolean hidden) {
        int statusFlag;
        WindowInsetsController insetsController = window.getInsetsController();
        if (insetsController == null) {
            // Returns false when the window has no insets controller, so the caller knows nothing
            // was applied.
            return false;
        }
        int navigationFlag = 0;
        if (barAppearance.getStatusLight()) {
            statusFlag = 8;
        } else {
            statusFlag = 0;
        }
        if (barAppearance.getNavigationLight()) {
            navigationFlag = 16;
        }
        // 8 and 16 are the light status and light navigation appearance flags, and mask 24 limits
        // the update to those two bits.
        insetsController.setSystemBarsAppearance(statusFlag | navigationFlag, 24);
        // A null hidden leaves bar visibility alone; true hides the bars with behavior 2, which
        // lets a swipe show them for a moment.
        if (Equality.areEqual(hidden, true)) {
            insetsController.setSystemBarsBehavior(2);
            insetsController.hide(WindowInsets.Type.systemBars());
        } else if (Equality.areEqual(hidden, false)) {
            insetsController.show(WindowInsets.Type.systemBars());
        }
        return true;
    }

    public static final void prepareDialogBarWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Mode 3 lets the window always extend into the display cutout.
        attributes.layoutInDisplayCutoutMode = 3;
        window.setAttributes(attributes);
        window.clearFlags(2);
        // Clears dimming, asks the window to draw bar backgrounds itself, and removes the
        // translucent status and navigation flags (0x0C000000), so the transparent colors set
        // below take effect.
        window.addFlags(Integer.MIN_VALUE);
        window.clearFlags(201326592);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
