/*
 * Closes whichever picker dialog the holder references when it is invoked.
 */
package unnamed;

import dev.exact.canvas.FrameworkPickers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class DismissCallback implements Function0<Unit> {
    public final Ref.ObjectRef up;
    public final byte kind;

    public DismissCallback(Ref.ObjectRef up, byte kind) {
        this.up = up;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        return FrameworkPickers.dismissDialog(this.up);
    }
}
