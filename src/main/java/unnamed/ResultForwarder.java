/*
 * Answers a cleared date dialog with the empty string, through FrameworkPickers.emptyResult.
 */
package unnamed;

import dev.exact.canvas.FrameworkPickers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ResultForwarder implements Function0<Unit> {
    public final Function1 onResult;
    public final byte kind;

    public ResultForwarder(Function1 onResult, byte kind) {
        this.onResult = onResult;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        // The empty-string answer for a cleared date dialog comes from
        // FrameworkPickers.emptyResult, given onResult, and its return value is returned
        // unchanged.
        return FrameworkPickers.emptyResult(this.onResult);
    }
}
