/*
 * Stand-in for the Material date picker's content composable: emits one node holding what it
 * shows (the selection, the displayed month and the callbacks).
 */
package unnamed;

import java.util.Locale;

public final class PickerBar {
    public final PickerModel model;
    public final ResultCallback onDateSelectionChange;
    public final long displayedMonthMillis;
    public final Long selectedDateMillis;
    public final PickerRange yearRange;
    public final PickerColors colors;
    public final PickerFormatter formatter;
    public final Locale locale;

    private PickerBar(PickerModel model, ResultCallback onDateSelectionChange, long displayedMonthMillis, Long selectedDateMillis,
            PickerRange yearRange, PickerColors colors, PickerFormatter formatter, Locale locale) {
        this.model = model;
        this.onDateSelectionChange = onDateSelectionChange;
        this.displayedMonthMillis = displayedMonthMillis;
        this.selectedDateMillis = selectedDateMillis;
        this.yearRange = yearRange;
        this.colors = colors;
        this.formatter = formatter;
        this.locale = locale;
    }

    /**
     * changed is ignored here, so a node is emitted on every call; a real composable uses those
     * bits to skip unchanged arguments.
     */
    public static void content(PickerModel model, ResultCallback onDateSelectionChange, long displayedMonthMillis, Long selectedDateMillis,
            PickerRange yearRange, PickerColors colors, PickerFormatter formatter, Locale locale, ComposerScope composer, int changed) {
        composer.emit(new PickerBar(model, onDateSelectionChange, displayedMonthMillis, selectedDateMillis, yearRange, colors, formatter, locale));
    }
}
