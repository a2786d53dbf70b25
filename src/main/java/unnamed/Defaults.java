/*
 * The app's defaults: the pickers an activity uses when it names no other, the framework dialogs.
 */
package unnamed;

import dev.exact.canvas.FrameworkPickers;
import dev.exact.canvas.Pickers;

public final class Defaults {
    public static final Pickers pickers = FrameworkPickers.INSTANCE;

    private Defaults() {
    }
}
