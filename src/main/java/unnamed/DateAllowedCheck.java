/*
 * Tells the date dialog whether a day may be confirmed, through FrameworkPickers.isDateAllowed.
 */
package unnamed;

import dev.exact.canvas.ExactPicker;
import dev.exact.canvas.FrameworkPickers;

import java.time.LocalDate;

import kotlin.jvm.functions.Function1;

public final class DateAllowedCheck implements Function1<LocalDate, Boolean> {
    public final ExactPicker picker;
    public final byte kind;

    public DateAllowedCheck(ExactPicker picker, byte kind) {
        this.picker = picker;
        this.kind = kind;
    }

    /**
     * Delegates to FrameworkPickers.isDateAllowed with the picker captured at construction, so the
     * answer depends only on that picker and the day; kind plays no part in it.
     */
    @Override
    public Boolean invoke(LocalDate day) {
        return FrameworkPickers.isDateAllowed(this.picker, day);
    }
}
