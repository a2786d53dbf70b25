/*
 * Tells the time dialog whether an hour and minute may be confirmed on the given day, through
 * FrameworkPickers.isTimeAllowed.
 */
package unnamed;

import dev.exact.canvas.ExactPicker;
import dev.exact.canvas.FrameworkPickers;

import java.time.LocalDate;

import kotlin.jvm.functions.Function2;

public final class TimeEnabledCheck implements Function2<Integer, Integer, Boolean> {
    public final ExactPicker picker;
    public final LocalDate date;
    public final byte kind;

    public TimeEnabledCheck(ExactPicker picker, LocalDate date, byte kind) {
        this.picker = picker;
        this.date = date;
        this.kind = kind;
    }

    @Override
    public Boolean invoke(Integer hour, Integer minute) {
        return FrameworkPickers.isTimeAllowed(this.picker, this.date, hour, minute);
    }
}
