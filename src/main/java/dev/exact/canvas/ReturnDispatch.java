/*
 * Puts two argument-free static calls behind one no-argument callback: mode 0 returns
 * ExactActivity.Back.alwaysTrue() and every other mode returns
 * NativeModules.Companion.AppModules.readType().
 */
package dev.exact.canvas;

import dev.exact.canvas.NativeModules.Companion.AppModules;
import unnamed.Callback;

public final class ReturnDispatch implements Callback {
    // selects the forwarded call
    public final byte mode;

    public ReturnDispatch(final byte mode) {
        this.mode = mode;
    }

    @Override public final Object invoke() { switch (mode) { case 0: return ExactActivity.Back.alwaysTrue();
            default: return AppModules.readType(); } }
}
