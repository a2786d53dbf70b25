/*
 * Runs when the time dialog is dismissed and hands the outcome to FrameworkPickers.timeResult.
 */
package unnamed;

import dev.exact.canvas.ExactPicker;
import dev.exact.canvas.FrameworkPickers;

import java.time.LocalDate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Captures everything the dismissal needs and, when invoked, passes all five values in order to
 * FrameworkPickers.timeResult and returns its result.
 */
public final class TimeResultCallback implements Function0<Unit> {
    public final Function0 showClear;
    public final Function1 onResult;
    /**
     * The Ref box itself is passed, not its contents, so timeResult reads whatever the box holds
     * at the moment the dialog is dismissed.
     */
    public final Ref.ObjectRef chosen;
    public final ExactPicker picker;
    public final LocalDate date;

    public TimeResultCallback(Function0 showClear, Function1 onResult, Ref.ObjectRef chosen, ExactPicker picker, LocalDate date) {
        this.showClear = showClear;
        this.onResult = onResult;
        this.chosen = chosen;
        this.picker = picker;
        this.date = date;
    }

    @Override
    public Unit invoke() {
        return FrameworkPickers.timeResult(this.showClear, this.onResult, this.chosen, this.picker, this.date);
    }
}
