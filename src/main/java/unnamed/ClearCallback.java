/*
 * Reports whether the picker dialog's Clear button was pressed, read from the flag the button sets.
 */
package unnamed;

import dev.exact.canvas.FrameworkPickers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class ClearCallback implements Function0<Boolean> {
    public final Ref.BooleanRef cleared;
    public final byte kind;

    public ClearCallback(Ref.BooleanRef cleared, byte kind) {
        this.cleared = cleared;
        this.kind = kind;
    }

    @Override
    public Boolean invoke() {
        return FrameworkPickers.isCleared(this.cleared);
    }
}
