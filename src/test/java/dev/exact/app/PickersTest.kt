/*
 * Tests cover the engine's PICK request for framework date and time dialogs. pick builds a PICK
 * record and asks it, showing takes the latest dialog from ShadowDialog, and press clicks a button
 * and then idles. answers(handed, id) then gives every answer made to that request. The positive
 * button is enabled only while the current choice is within bounds. The last test checks
 * ExactPicker's bound rules directly, without an activity.
 */
package dev.exact.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import dev.exact.app.ExtrasEngine.answers
import dev.exact.app.Records.ask
import dev.exact.app.ExtrasEngine.handed
import dev.exact.app.ExtrasEngine.idle
import dev.exact.app.Records.record
import dev.exact.app.Records.str
import dev.exact.canvas.ExactPicker
import dev.exact.canvas.Requests
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The engine's PICK request shows the framework date and time dialogs and is answered once. */
@RunWith(RobolectricTestRunner::class)
class PickersTest {
    private fun start() = Launch.start(Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity::class.java.name))

    /** A PICK record: the hatch, then kind, value, min, max and step, then the accent (0: none) and the scheme (0: none). */
    private fun pick(id: Int, kind: String, value: String = "", min: String = "", max: String = "", step: String = "") {
        // The hatch is a single 0, followed by the five strings and then a zero accent and a zero
        // scheme.
        ask(record(Requests.PICK, id, intArrayOf(0), str(kind), str(value), str(min), str(max), str(step), intArrayOf(0, 0)))
    }

    private fun showing(): Dialog = ShadowDialog.getLatestDialog()

    private fun press(dialog: Dialog, which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        // Idling after the click lets the dialog's result reach the engine before the next step.
        idle()
    }

    private fun okEnabled(dialog: Dialog) = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled

    @Test
    fun aDateThenATimeArePickedAndAnsweredOnce() {
        start()
        val handed = handed {
            // A datetime-local request shows the date dialog first; confirming it opens the time
            // dialog.
            pick(3, "datetime-local", value = "2026-03-01T08:00")
            val date = showing() as DatePickerDialog
            // Months are zero-based in the framework dialog, so 2 means March.
            date.updateDate(2026, 2, 14)
            press(date, DialogInterface.BUTTON_POSITIVE)
            val time = showing() as TimePickerDialog
            time.updateTime(9, 30)
            press(time, DialogInterface.BUTTON_POSITIVE)
        }
        // The date and time are joined into one answer, given only once.
        assertEquals(listOf<Any?>("2026-03-14T09:30"), answers(handed, 3))
    }

    @Test
    fun aDisallowedDayCannotBeConfirmedAndClearAndCancelAreAnswered() {
        start()
        val handed = handed {
            // Every seventh day from min is allowed.
            pick(4, "date", value = "2026-03-08", min = "2026-03-01", max = "2026-03-31", step = "7")
            val date = showing() as DatePickerDialog
            assertTrue(okEnabled(date))
            // March 10 is not a multiple of seven days from March 1, so confirming is disabled;
            // March 15 is allowed.
            date.updateDate(2026, 2, 10)
            assertFalse(okEnabled(date))
            date.updateDate(2026, 2, 15)
            assertTrue(okEnabled(date))
            // The neutral button clears the value, which is answered with an empty string.
            press(date, DialogInterface.BUTTON_NEUTRAL)
            pick(5, "date")
            // Cancelling is answered with JSON null, not an empty string.
            showing().cancel()
            idle()
        }
        assertEquals(listOf<Any?>(""), answers(handed, 4))
        assertEquals(listOf<Any?>(JSONObject.NULL), answers(handed, 5))
    }

    @Test
    fun aTimeKindShowsTheTimeDialogAloneAndRefusesTimesOutOfBounds() {
        start()
        val handed = handed {
            pick(6, "time", value = "10:00", min = "09:00", max = "17:00")
            val time = showing() as TimePickerDialog
            // 18:00 is past the 17:00 max, so confirming is disabled.
            time.updateTime(18, 0)
            assertFalse(okEnabled(time))
            time.updateTime(16, 45)
            assertTrue(okEnabled(time))
            press(time, DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(listOf<Any?>("16:45"), answers(handed, 6))
    }

    @Test
    fun eachKindHoldsItsMinAndMax() {
        val date = ExactPicker("date", "", "2026-03-01", "2026-03-31", "")
        assertFalse(date.allows("2026-02-28"))
        assertTrue(date.allows("2026-03-01"))
        assertTrue(date.allows("2026-03-31"))
        assertFalse(date.allows("2026-04-01"))
        // A value before min is raised to min, so the day is March 1, not January 5.
        assertEquals(java.time.LocalDate.of(2026, 3, 1), ExactPicker("date", "2026-01-05", "2026-03-01", "", "").day())

        val time = ExactPicker("time", "", "09:00", "17:00", "")
        assertFalse(time.allows("08:59"))
        assertTrue(time.allows("17:00"))
        assertFalse(time.allows("17:01"))
        // A min after the max wraps around midnight.
        val night = ExactPicker("time", "", "22:00", "02:00", "")
        assertTrue(night.allows("23:00"))
        assertTrue(night.allows("01:00"))
        assertFalse(night.allows("12:00"))

        // A datetime's bounds hold to the minute, but its days are bounded by day.
        val moment = ExactPicker("datetime-local", "", "2026-03-01T12:00", "2026-03-02T08:00", "")
        assertFalse(moment.allows("2026-03-01T11:59"))
        assertTrue(moment.allows("2026-03-01T12:00"))
        // The day of min is allowed even though the time bound starts at noon, while March 3 is
        // past the max day.
        assertTrue(moment.allows(java.time.LocalDate.of(2026, 3, 1)))
        assertFalse(moment.allows("2026-03-02T08:01"))
        assertFalse(moment.allows(java.time.LocalDate.of(2026, 3, 3)))
    }
}
