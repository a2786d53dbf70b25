/*
 * Closing and rounding helpers (Kotlin's kotlin.io.closeFinally and kotlin.math.roundToInt).
 */
package unnamed;

import java.io.Closeable;

public class Closer {
    protected Closer() {
    }

    /** The nearest int, as roundToInt does: NaN throws, and values past the int range clamp. */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    /** The nearest int of a double, as roundToInt does: NaN throws, and values past the int range clamp. */
    public static int roundToInt(double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
    }

    /** A pixel size rounded to the nearest int. */
    public static int roundPx(float value) {
        return roundToInt(value);
    }

    /** Closes the resource; a failure while closing is added to cause as suppressed when there is one. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    /** Hands the state's current value to the block. */
    public static void bind(ComposeState state, ResultCallback block, ComposerScope scope, int changed) {
        block.invoke(state.getValue());
    }

    /**
     * A disposable effect keyed by key: the effect runs when the key changed or on first
     * composition, and what it returns (its disposer) is remembered.
     */
    public static void remember(Object key, ResultCallback effect, ComposerScope scope) {
        boolean changed = scope.changed(key);
        Object remembered = scope.nextSlot();
        if (changed || remembered == NoOpHolder.EMPTY) {
            scope.updateSlot(effect.invoke(scope));
        }
    }
}
