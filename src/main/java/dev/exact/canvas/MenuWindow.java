/*
 * Wraps a PopupWindow around one Pane, so that any dismiss request is first offered to the pane.
 */
package dev.exact.canvas;

import android.widget.PopupWindow;

import unnamed.Callback;

/**
 * A popup hosting one menu pane.
 * <p>
 * {@link #dismiss} goes through the pane's legacy back handler when it has one; {@link #close} closes the popup directly.
 */
final class MenuWindow extends PopupWindow {
    private final Pane pane;

    public MenuWindow(ExactActivity activity, Pane pane) {
        super(activity);
        this.pane = pane;
    }

    @Override
    public void dismiss() {
        Callback legacyBack = this.pane.getLegacyBack();
        if (legacyBack != null) {
            legacyBack.invoke();
        } else {
            close();
        }
    }

    public final void close() {
        // Calling super.dismiss skips the override above, so close never consults the back handler
        // and cannot loop back into it.
        super.dismiss();
    }
}
