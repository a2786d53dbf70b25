/*
 * Shows Android framework date and time picker dialogs for an ExactPicker and reports the outcome
 * through callbacks. show opens a time dialog for time-kind pickers. Other pickers get a date
 * dialog, which may lead on to a time dialog for the same day. Every dialog goes through open,
 * whose dismiss listener delivers the result, so a value arrives however the dialog closes: OK,
 * Clear or cancel. Set listeners write the chosen values into mutable holders that are read at
 * dismissal, and the holder made in show tracks the dialog on screen so it can be closed later.
 */
package dev.exact.canvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import unnamed.ClearCallback;
import unnamed.DateAllowedCheck;
import unnamed.DateResultCallback;
import unnamed.DefaultCallback;
import unnamed.DismissCallback;
import unnamed.FlowLambda;
import unnamed.ResultForwarder;
import unnamed.TimeEnabledCheck;
import unnamed.TimeResultCallback;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;


public final class FrameworkPickers implements Pickers {
	public static final FrameworkPickers INSTANCE = new FrameworkPickers();

	private FrameworkPickers() { }

	/**
	 * Builds the LocalTime through the picker, combines it with the given day into the picker's
	 * value form, and asks the picker whether that value is permitted.
	 */
	public static boolean isTimeAllowed(ExactPicker picker, LocalDate date, int hour, int minute) {
        LocalTime time = picker.time(hour, minute);
        return picker.allows(picker.value(date, time));
    }

    public static Unit unitResult() {
        return Unit.INSTANCE;
    }

    private final Function0 clearButton(Activity activity, ExactPicker picker, AlertDialog dialog) {
        // A neutral Clear button is added only when the picker allows clearing. Pressing it sets
        // the flag and, like any AlertDialog button, closes the dialog, so the dismiss handling
        // already sees the flag. Without the button the flag stays false.
        final Ref.BooleanRef cleared = new Ref.BooleanRef();
        if (picker.getClear()) {
            dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                activity.getString(R.string.exact_clear),
                (dlg, which) -> { cleared.element = true;
            });
        }
        return new ClearCallback(cleared, (byte) 1);
    }

    public static boolean isCleared(Ref.BooleanRef cleared) {
        return cleared.element;
    }

    // For date-only pickers the day itself is checked, otherwise the value formatted without a time.
    public static boolean isDateAllowed(ExactPicker picker, LocalDate date) {
        // One branch checks the picker value built from the day with no time, the other checks the
        // LocalDate itself.
        if (Intrinsics.areEqual(picker.getKind(), "date")) {
            return picker.allows(picker.value(date, null));
        }
        return picker.allows(date);
    }

    private final Dialog date(Activity activity, ExactPicker picker, Function0 onShown, Function0 onClear, Function1 onResult) {
        LocalDate initial = picker.day();
        final Ref.ObjectRef chosen = new Ref.ObjectRef();
        final DateAllowedCheck dateAllowed = new DateAllowedCheck(picker, (byte) 26);
        // DatePicker months are zero-based while LocalDate months start at 1, hence m + 1 when a
        // day is set and getMonthValue() - 1 for the starting position: March is passed as 2 and
        // read back as LocalDate.of(y, 3, d). The set listener fires only on confirm, so a
        // cancelled dialog leaves the chosen day null.
        DatePickerDialog dialog = new DatePickerDialog(
            PickersKt.schemed(activity, picker.getDark()),
            (view, y, m, d) -> { chosen.element = LocalDate.of(y, m + 1, d);
            },
            initial.getYear(),
            initial.getMonthValue() - 1,
            initial.getDayOfMonth()
        ) {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                super.onDateChanged(view, y, m, d);
                // The allowed check runs again on every wheel change and greys out OK for
                // disallowed days. getButton can return null before the dialog is created.
                Button ok = getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setEnabled((Boolean) dateAllowed.invoke(LocalDate.of(y, m + 1, d)));
                }
            }
        };

        // DatePicker bounds take epoch milliseconds, so each limit day is converted at its start
        // in the device zone.
        LocalDate first = picker.getFirstDay();
        if (first != null) {
            dialog.getDatePicker().setMinDate(toEpochMillis(first));
        }
        LocalDate last = picker.getLastDay();
        if (last != null) {
            dialog.getDatePicker().setMaxDate(toEpochMillis(last));
        }

        String title = picker.getTitle();
        if (title != null) {
            dialog.setTitle(title);
        }

        Function0 showClear = clearButton(activity, picker, dialog);
        open(dialog, onShown, new DateResultCallback((byte) 3, chosen, showClear, onClear, onResult));
        // The initial check must come after open, because the positive button exists only once the
        // dialog has been created, and onDateChanged does not run for the starting day.
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (ok != null) {
            ok.setEnabled((Boolean) dateAllowed.invoke(initial));
        }
        return dialog;
    }

    private final Dialog time(Activity activity, ExactPicker picker, LocalDate date, Function0 onShown, Function1 onResult) {
        LocalTime initial = picker.time();
        final Ref.ObjectRef chosen = new Ref.ObjectRef();
        final TimeEnabledCheck timeEnabled = new TimeEnabledCheck(picker, date, (byte) 8);
        Boolean wheel = picker.getHour24();
        // An explicit hour24 on the picker wins; when it is null the device's 12/24-hour
        // preference decides.
        boolean is24Hour = wheel != null ? wheel : DateFormat.is24HourFormat(activity);
        TimePickerDialog dialog = new TimePickerDialog(
            PickersKt.schemed(activity, picker.getDark()),
            (view, h, m) -> { chosen.element = picker.time(h, m);
            },
            initial.getHour(),
            initial.getMinute(),
            is24Hour
        ) {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                super.onTimeChanged(view, h, m);
                Button ok = getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setEnabled((Boolean) timeEnabled.invoke(h, m));
                }
            }
        };

        String title = picker.getTitle();
        if (title != null) {
            dialog.setTitle(title);
        }

        Function0 showClear = clearButton(activity, picker, dialog);
        open(dialog, onShown, new TimeResultCallback(showClear, onResult, chosen, picker, date));
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (ok != null) {
            // As with the date dialog, the first enable check needs the button that create()
            // produced inside open.
            ok.setEnabled((Boolean) timeEnabled.invoke(initial.getHour(), initial.getMinute()));
        }
        return dialog;
    }

    public static long toEpochMillis(LocalDate date) {
        // Gives midnight of the day in the device zone as epoch milliseconds; in a zone at offset
        // zero, epoch day 1 maps to 86,400,000.
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static Unit timeResult(Function0 showClear, Function1 onResult, Ref.ObjectRef chosen, ExactPicker picker, LocalDate date) {
        // Clear yields an empty string, closing without confirming yields null, and a confirmed
        // time yields the picker's value for the day and time. The clear check comes first, so
        // Clear wins even after a time was set.
        String value = (Boolean) showClear.invoke() ? "" 
                : (chosen.element != null ? picker.value(date, (LocalTime) chosen.element) : null);
        onResult.invoke(value);
        return Unit.INSTANCE;
    }

    public static Unit showResult(Function1 onResult, ExactPicker picker, Ref.ObjectRef up, Activity activity, LocalDate date) {
        // A null date ends the flow with null, and a date-kind picker reports the day's value at
        // once. Otherwise a time dialog opens for the same day and is stored in up, replacing the
        // date dialog so a later dismissal reaches the dialog now showing.
        if (date == null) {
            onResult.invoke(null);
        } else if (Intrinsics.areEqual(picker.getKind(), "date")) {
            onResult.invoke(picker.value(date, null));
        } else {
            up.element = INSTANCE.time(activity, picker, date, new DefaultCallback((byte) 14), onResult);
        }
        return Unit.INSTANCE;
    }

    public static Unit dateResult(Function0 showClear, Function0 onClear, Function1 onResult, Ref.ObjectRef chosen) {
        // When Clear was pressed only onClear runs; otherwise onResult gets the chosen LocalDate,
        // which is null if the dialog was cancelled.
        if ((Boolean) showClear.invoke()) {
            onClear.invoke();
        } else {
            onResult.invoke(chosen.element);
        }
        return Unit.INSTANCE;
    }

    public static Unit emptyResult(Function1 onResult) {
        // Reports an empty string, the same value a cleared time dialog produces.
        onResult.invoke("");
        return Unit.INSTANCE;
    }

    private final void open(Dialog dialog, Function0 onShown, Function0 onDismiss) {
        // The dismiss listener is set before showing, so every close path delivers a result.
        // create() comes first so the window's decor view exists for the draw listener.
        dialog.setOnDismissListener(it -> onDismiss.invoke());
        dialog.create();
        final Ref.BooleanRef done = new Ref.BooleanRef();
        Window win = dialog.getWindow();
        // onShown runs only once, on the first draw of the dialog.
        win.getDecorView().getViewTreeObserver().addOnDrawListener(
            () -> {
                // The draw listener is never removed and fires on every frame, so this flag is
                // what limits the callback.
                if (!done.element) {
                    done.element = true;
                    onShown.invoke();
                }
            }
        );
        dialog.show();
    }

    public static Unit dismissDialog(Ref.ObjectRef up) {
        // Dismisses whichever dialog the holder references at call time; an unset holder ends in
        // an exception instead.
        Object dialog = up.element;
        if (dialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("up");
            throw null;
        }
        ((Dialog) dialog).dismiss();
        return Unit.INSTANCE;
    }

    @Override
    public Function0 show(Activity activity, ExactPicker picker, Function0 onShown, Function1 onResult) {
        final Ref.ObjectRef up = new Ref.ObjectRef();
        // Time-kind pickers open the time dialog with no date; all others start with the date
        // dialog. The same holder up goes to the follow-up flow and to the returned callback, so
        // both see a swap to the time dialog.
        up.element = Intrinsics.areEqual(picker.getKind(), "time")
            ? this.time(activity, picker, null, onShown, onResult)
            : this.date(activity, picker, onShown, new ResultForwarder(onResult, (byte) 2), 
                        new FlowLambda(onResult, picker, up, activity, (byte) 2));
        return new DismissCallback(up, (byte) 21);
    }

}
