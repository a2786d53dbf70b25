/*
 * Decodes bar-appearance flags and applies them to a window's system bars through its
 * WindowInsetsController. It also prepares dialog windows to draw edge to edge behind transparent
 * bars.
 */
package dev.exact.canvas;

import android.graphics.Color;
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
            statusFlag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        } else {
            statusFlag = 0;
        }
        if (barAppearance.getNavigationLight()) {
            navigationFlag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        }
        // The mask limits the update to the two light appearance bits.
        insetsController.setSystemBarsAppearance(statusFlag | navigationFlag, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        // A null hidden leaves bar visibility alone; true hides the bars, and a swipe shows them
        // for a moment.
        if (Equality.areEqual(hidden, true)) {
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insetsController.hide(WindowInsets.Type.systemBars());
        } else if (Equality.areEqual(hidden, false)) {
            insetsController.show(WindowInsets.Type.systemBars());
        }
        return true;
    }

    public static final void prepareDialogBarWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        window.setAttributes(attributes);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Clears dimming, asks the window to draw bar backgrounds itself, and removes the
        // translucent status and navigation flags, so the transparent colors set below take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
