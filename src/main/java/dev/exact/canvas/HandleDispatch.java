/*
 * Binds a TextSelection.Handle so a no-argument callback returns leftDrawableOf in mode 0 or
 * rightDrawableOf for any other mode, computed again on every invoke.
 */
package dev.exact.canvas;

import unnamed.Callback;

public final class HandleDispatch implements Callback {
    // selects the forwarded call
    public final byte mode;
    public final TextSelection.Handle handle;

    public HandleDispatch(final TextSelection.Handle handle, final byte mode) {
        this.mode = mode;
        this.handle = handle;
    }

    @Override public final Object invoke() { switch (mode) { case 0: return TextSelection.Handle.leftDrawableOf(handle);
            default: return TextSelection.Handle.rightDrawableOf(handle); } }
}
