/*
 * Shrinks window insets to a viewport rectangle inside the screen and passes the reduced insets
 * down a view hierarchy.
 */
package dev.exact.canvas;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

public final class HostedInsets {
	public static final HostedInsets INSTANCE = new HostedInsets();

	private HostedInsets() { }

    public final WindowInsets of(WindowInsets raw, Rect viewport, int screenW, int screenH) {
        // Each side's inset is the gap between the viewport and that screen edge, clamped at zero:
        // screenW 1080 with viewport.right 1000 gives 80, while a viewport reaching 1100 gives 0.
        int left = viewport.left < 0 ? 0 : viewport.left;
        int top = viewport.top < 0 ? 0 : viewport.top;
        int right = screenW - viewport.right < 0 ? 0 : screenW - viewport.right;
        int bottom = screenH - viewport.bottom < 0 ? 0 : screenH - viewport.bottom;
        return raw.inset(left, top, right, bottom);
    }

    public final WindowInsets dispatch(View rootView, WindowInsets raw, Rect viewport, int screenW, int screenH) {
        // The root view and its children receive the reduced insets rather than the raw ones.
        return rootView.dispatchApplyWindowInsets(of(raw, viewport, screenW, screenH));
    }

}
