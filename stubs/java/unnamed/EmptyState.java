/*
 * Stand-in for the UI toolkit's Composer.Empty marker, R8-merged with a defaults object whose
 * composables emit a colour box (apply) and an image (show).
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class EmptyState {
    public static final EmptyState defaults = new EmptyState("Defaults");

    /** The value of a lazy value that has not run its initializer yet. */
    public static final Object UNINITIALIZED = new EmptyState("Uninitialized");

    public final String name;

    public EmptyState(String name) {
        this.name = name;
    }

    /** A box filled with color, under the given modifier. */
    public void apply(long color, int changed, ComposerScope scope, Object modifier) {
        scope.emit(Long.valueOf(color));
    }

    /** An image of the drawable. */
    public void show(Drawable drawable, ComposerScope scope, int changed) {
        scope.emit(drawable);
    }

    @Override
    public String toString() {
        return name;
    }
}
