/*
 * Turns the control's value and its min and max into LocalDateTime values once, at construction,
 * with date values set to start of day and plain times set on a fixed epoch date, so that all
 * three kinds compare and subtract the same way. day() and time() give the starting selection, and
 * value() turns a selection back into text. The two allows overloads check calendar days and whole
 * strings. The selectable callback is read on every check, so it can be set or replaced at any
 * time.
 */
package dev.exact.canvas

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Locale

/**
 * The logic behind a date / time picker, kept apart from its drawing.
 *
 * It parses the control's value and bound attributes (`yyyy-MM-dd`, `HH:mm[:ss[.SSS]]`, and a
 * date and time joined by `T` or a space), formats a selection back into those forms, and answers
 * which days may be tapped and whether a value is allowed by the bounds, the `step` and
 * [selectable].
 */
internal class ExactPicker(
    val kind: String,
    val value: String,
    val min: String,
    val max: String,
    val step: String,
    val accent: Int? = null,
    val dark: Boolean? = null,
) {
    var input = false
    var title: String? = null
    var show: (((String?) -> Unit) -> Unit)? = null
    var selectable: ((LocalDate) -> Boolean)? = null
    var modeToggle = true
    var hour24: Boolean? = null
    var clear = value.isNotEmpty()

    // The control's value, parsed once.
    private val held = when (kind) {
        "date" -> parseDay(value)?.atStartOfDay()
        "time" -> parseTime(value)?.atDate(epoch)
        else -> parseDateTime(value)
    }

    /**
     * A bound is parsed the same way as the value, and an empty or unparsable bound is null, which
     * means no limit on that side.
     */
    private val low = bound(min)
    private val high = bound(max)

    /**
     * A date control has no held time, so it always gets the current time cut to the whole minute.
     */
    fun time(): LocalTime =
        held?.toLocalTime()?.takeIf { kind != "date" } ?: LocalTime.now().withSecond(0).withNano(0)

    /**
     * The held day or today is clamped to the bound days, so a held day before min opens the
     * picker on the min day.
     */
    fun day(): LocalDate {
        val day = heldDay ?: LocalDate.now()
        val first = firstDay
        val last = lastDay
        return when {
            first != null && day < first -> first
            last != null && day > last -> last
            else -> day
        }
    }

    // The day of the held value, or null for a time control.
    val heldDay: LocalDate? get() = held?.toLocalDate()?.takeIf { kind != "time" }

    // The day a `min` / `max` bound falls on, or null for a time control.
    val firstDay: LocalDate? get() = low?.toLocalDate()?.takeIf { kind != "time" }
    val lastDay: LocalDate? get() = high?.toLocalDate()?.takeIf { kind != "time" }

    /**
     * Seconds and milliseconds of the held time survive only when the same hour and minute are
     * picked again; any other pick has zero seconds.
     */
    fun time(hour: Int, minute: Int): LocalTime = time().let {
        if (held != null && it.hour == hour && it.minute == minute) it else LocalTime.of(hour, minute)
    }

    /**
     * Bounds are compared by day only, so a datetime min late in a day still admits that day; a
     * null selectable admits every day in range.
     */
    fun allows(day: LocalDate): Boolean {
        val first = firstDay
        val last = lastDay
        if (first != null && day < first) return false
        if (last != null && day > last) return false
        return selectable?.invoke(day) ?: true
    }

    /**
     * The value the control would publish for a selection. A date control ignores the time and a
     * time control the day, so their callers pass null for the part they lack.
     */
    fun value(day: LocalDate?, time: LocalTime?): String = when (kind) {
        "date" -> day!!.toString()
        "time" -> format(time!!)
        else -> "${day!!}T${format(time!!)}"
    }

    /**
     * Whether [candidate] parses for this kind, lies within the bounds and falls on the `step`. A
     * time control whose `min` is after its `max` admits the range wrapping around midnight.
     */
    fun allows(candidate: String): Boolean {
        val time = when (kind) {
            "date" -> parseDay(candidate)?.atStartOfDay()
            "time" -> parseTime(candidate)?.atDate(epoch)
            else -> parseDateTime(candidate)
        } ?: return false
        // For date and datetime kinds this also applies selectable, so a day the callback refuses
        // fails here too.
        if (kind != "time" && !allows(time.toLocalDate())) return false
        // With min 22:00 and max 02:00, 23:00 passes, but 12:00 fails because it is both after max
        // and before min.
        if (kind == "time" && low != null && high != null && low > high) {
            if (time < low && time > high) return false
        } else {
            if (low != null && time < low) return false
            if (high != null && time > high) return false
        }
        // Steps count from min, or from epoch midnight if there is none; floorMod keeps the
        // remainder non-negative for times before min. With step 900 and min 08:00, 08:15 passes
        // and 08:10 fails.
        val span = stepMillis() ?: return true
        return Math.floorMod(millis(time) - millis(low ?: epoch.atStartOfDay()), span) == 0L
    }

    private fun bound(raw: String): LocalDateTime? = when (kind) {
        "date" -> parseDay(raw)?.atStartOfDay()
        "time" -> parseTime(raw)?.atDate(epoch)
        else -> parseDateTime(raw)
    }

    private fun millis(time: LocalDateTime): Long = time.toInstant(ZoneOffset.UTC).toEpochMilli()

    /**
     * The step is in days for a date and in seconds otherwise. A missing or non-positive step
     * falls back to one day or 60 seconds. "0.5" on a time gives 500 ms, and the result is never
     * below 1 ms.
     */
    private fun stepMillis(): Long? {
        if (step.equals("any", ignoreCase = true)) return null
        val unit = if (kind == "date") 86_400_000.0 else 1_000.0
        val factor = step.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
            ?: if (kind == "date") 1.0 else 60.0
        return Math.round(factor * unit).coerceAtLeast(1L)
    }

    /**
     * 120 ms prints as ".12". A nonzero remainder under one millisecond prints as ".0".
     */
    private fun format(time: LocalTime): String {
        var out = String.format(Locale.ROOT, "%02d:%02d", time.hour, time.minute)
        if (time.second == 0 && time.nano == 0) return out
        out = String.format(Locale.ROOT, "%s:%02d", out, time.second)
        if (time.nano == 0) return out
        return "$out.${String.format(Locale.ROOT, "%03d", time.nano / 1_000_000).trimEnd('0').ifEmpty { "0" }}"
    }

    companion object {
        // The fixed date the bound and step arithmetic for a plain time control rides on.
        private val epoch: LocalDate = LocalDate.of(1970, 1, 1)

        /**
         * The year has no upper digit limit, so parseDay relies on toIntOrNull to reject overflow.
         */
        private val day = Regex("""(\d{4,})-(\d{2})-(\d{2})""")
        private val time = Regex("""(\d{2}):(\d{2})(?::(\d{2})(?:\.(\d{1,3}))?)?""")

        // The year needs four or more digits and must be positive; a date that does not exist
        // yields null rather than an exception.
        fun parseDay(value: String): LocalDate? {
            val m = day.matchEntire(value) ?: return null
            val year = m.groupValues[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
            return try {
                LocalDate.of(year, m.groupValues[2].toInt(), m.groupValues[3].toInt())
            } catch (_: DateTimeException) {
                null
            }
        }

        /**
         * The fraction is padded on the right, so ".5" is 500 ms. An out-of-range field such as
         * hour 25 gives null.
         */
        fun parseTime(value: String): LocalTime? {
            val m = time.matchEntire(value) ?: return null
            return try {
                LocalTime.of(
                    m.groupValues[1].toInt(), m.groupValues[2].toInt(),
                    m.groupValues[3].ifEmpty { "0" }.toInt(), if (m.groupValues[4].isEmpty()) 0 else
                        (m.groupValues[4].padEnd(3, '0')).toInt() * 1_000_000,
                )
            } catch (_: DateTimeException) {
                null
            }
        }

        fun parseDateTime(value: String): LocalDateTime? {
            // The split is at the first T or space, and each side must then match its own pattern
            // in full.
            val split = value.indexOfFirst { it == 'T' || it == ' ' }.takeIf { it >= 0 } ?: return null
            val date = parseDay(value.substring(0, split)) ?: return null
            val moment = parseTime(value.substring(split + 1)) ?: return null
            return moment.atDate(date)
        }
    }
}
