/*
 * Captures a Scrolling.Sheet and a float offset, fixed at construction, so a later no-argument
 * callback can run Scrolling.dragSheetNative in mode 0, or settleSheetDragNative for any other
 * mode, with that offset.
 */
package dev.exact.canvas;

import unnamed.Callback;

public final class SheetScrollAction implements Callback {
    // selects the forwarded call
    public final byte mode;
    public final Scrolling.Sheet sheet;
    public final float offset;

    public SheetScrollAction(final Scrolling.Sheet sheet, final float offset, final byte mode) {
        this.mode = mode;
        this.sheet = sheet;
        this.offset = offset;
    }

    @Override public final Object invoke() { switch (mode) { case 0: return Scrolling.dragSheetNative(sheet, offset);
            default: return Scrolling.settleSheetDragNative(sheet, offset); } }
}
