/*
 * A FrameLayout host that sends hover and accessibility events to an Access helper and drag events
 * to a DragIn helper. Both helpers are built once in the constructor and hold this view. The
 * accessible flag gates only the hover path and the node provider; while it is false, the provider
 * is null and hover goes to normal dispatch.
 */
package dev.exact.canvas;

import android.content.Context;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

public final class Root extends FrameLayout {
    private final Access access;
    private final DragIn drags;
    private boolean accessible;

    public Root(final Context context) {
        super(context);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        access = new Access(this);
        // Children may draw outside the root's bounds.
        setClipChildren(false);
        drags = new DragIn(this);
    }

    public final Access getAccess() {
        return access;
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return accessible ? access.getProvider() : null;
    }

    public final boolean getAccessible() {
        return accessible;
    }

    public final boolean getDragging() {
        return drags.getDragging();
    }

    public final DragIn getDrags() {
        return drags;
    }

    @Override
    public boolean dispatchHoverEvent(final MotionEvent event) {
        // Hover is consumed only when accessibility is on and Access reports it handled; otherwise
        // the default FrameLayout dispatch runs.
        if (!accessible || !access.hover(event)) return super.dispatchHoverEvent(event);
        return true;
    }

    @Override
    public boolean onDragEvent(final DragEvent event) {
        return drags.heard(event);
    }

    @Override
    public void sendAccessibilityEventUnchecked(final AccessibilityEvent event) {
        // Access sees every outgoing event whatever the accessible flag says, and events it
        // reports as handled are not passed on.
        if (!access.heard(event)) super.sendAccessibilityEventUnchecked(event);
    }

    public final void setAccessible(final boolean accessible) {
        this.accessible = accessible;
    }
}
