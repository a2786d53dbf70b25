/*
 * Runs when the date dialog is dismissed and hands the outcome to FrameworkPickers.dateResult.
 */
package unnamed;

import dev.exact.canvas.FrameworkPickers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class DateResultCallback implements Function0<Unit> {
    public final byte kind;
    /**
     * Shared with the dialog, so dateResult sees whatever was last stored in it when invoke runs,
     * not the value it held when this callback was built.
     */
    public final Ref.ObjectRef chosen;
    public final Function0 showClear;
    public final Function0 onClear;
    public final Function1 onResult;

    public DateResultCallback(byte kind, Ref.ObjectRef chosen, Function0 showClear, Function0 onClear, Function1 onResult) {
        this.kind = kind;
        this.chosen = chosen;
        this.showClear = showClear;
        this.onClear = onClear;
        this.onResult = onResult;
    }

    @Override
    public Unit invoke() {
        // The clear hooks, the result handler and the chosen-date ref go to
        // FrameworkPickers.dateResult, and its return value is passed back; kind is not passed on.
        return FrameworkPickers.dateResult(this.showClear, this.onClear, this.onResult, this.chosen);
    }
}
