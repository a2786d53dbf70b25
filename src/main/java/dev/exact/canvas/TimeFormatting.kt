/*
 * Turns a millisecond timestamp into display text for one of several kinds: a relative phrase, a
 * fixed-shape relative phrase, a countdown or timer clock, or a date or time in a chosen style and
 * zone. The single format entry point checks the time, then picks a branch from the kind string.
 * Each branch returns null instead of throwing when it cannot handle a kind, unit, style or locale
 * pattern. Relative and measure formatters come from two caches, which the private helpers fill on
 * first use and reuse afterwards.
 */
package dev.exact.canvas

import android.icu.text.DisplayContext
import android.icu.text.MeasureFormat
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.icu.util.ULocale
import android.text.format.DateUtils
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ICU-backed date, time and duration text; formatter instances are cached per locale tag and width.
object TimeFormatting {
    /**
     * Keyed by language tag plus the wide flag, for example "en-US/true", so the short and long
     * styles of one locale are cached separately.
     */
    private val relativeFormatters = mutableMapOf<String, RelativeDateTimeFormatter>()
    private val measures = mutableMapOf<String, MeasureFormat>()

    private fun relative(tag: String, wide: Boolean = false) =
        relativeFormatters.getOrPut("$tag/$wide") {
            RelativeDateTimeFormatter.getInstance(
                ULocale.forLanguageTag(tag),
                null,
                if (wide) RelativeDateTimeFormatter.Style.LONG else RelativeDateTimeFormatter.Style.SHORT,
                DisplayContext.CAPITALIZATION_NONE,
            )
        }

    private fun measure(tag: String, wide: Boolean) =
        measures.getOrPut("$tag/$wide") {
            MeasureFormat.getInstance(
                ULocale.forLanguageTag(tag),
                if (wide) MeasureFormat.FormatWidth.WIDE else MeasureFormat.FormatWidth.SHORT,
            )
        }

    @JvmStatic
    fun format(
        time: Double,
        now: Double,
        kind: String,
        tag: String,
        zone: String,
        offsetMinutes: Double,
        unit: Int,
    ): String? {
        // NaN, the infinities and times outside this fixed millisecond range return null before
        // any branch runs, so the Date conversion and ICU calls below only ever see finite values
        // inside it.
        if (!time.isFinite() || time < -6.21355968E13 || time > 2.53402300799999E14) return null

        when (kind) {
            "relative" -> {
                // A zero offset yields the locale's word for now, and unit is not consulted.
                if (offsetMinutes == 0.0) {
                    return relative(tag).format(
                        RelativeDateTimeFormatter.Direction.PLAIN,
                        RelativeDateTimeFormatter.AbsoluteUnit.NOW,
                    )
                }
                // unit indexes this array, so 0 selects minutes and 4 selects years, and
                // offsetMinutes is taken as a count of that unit: an offset of -3 with unit 1
                // gives three hours in the past, and 2 with unit 2 gives two days ahead.
                val units = arrayOf(
                    RelativeDateTimeFormatter.RelativeUnit.MINUTES,
                    RelativeDateTimeFormatter.RelativeUnit.HOURS,
                    RelativeDateTimeFormatter.RelativeUnit.DAYS,
                    RelativeDateTimeFormatter.RelativeUnit.MONTHS,
                    RelativeDateTimeFormatter.RelativeUnit.YEARS,
                )
                if (unit !in units.indices) return null
                return relative(tag).format(
                    kotlin.math.abs(offsetMinutes),
                    if (offsetMinutes < 0) RelativeDateTimeFormatter.Direction.LAST else RelativeDateTimeFormatter.Direction.NEXT,
                    units[unit],
                )
            }

            "relative-reservation" -> {
                val minute = MeasureUnit.MINUTE
                // Every number here is fixed at 59, so the text has the same shape whatever the
                // distance; only the direction depends on whether now is later than time.
                val standardWithSeconds = measure(tag, false).formatMeasures(
                    Measure(59, minute),
                    Measure(59, MeasureUnit.SECOND),
                )
                // The wide minute text is the string searched for inside the long relative phrase
                // below; in locales whose phrase words the minutes differently, no match is found
                // and the branch returns null.
                val standardMinute = measure(tag, true).formatMeasures(Measure(59, minute))
                val fixedRelative = relative(tag, true).format(
                    59.0,
                    if (now > time) RelativeDateTimeFormatter.Direction.LAST else RelativeDateTimeFormatter.Direction.NEXT,
                    RelativeDateTimeFormatter.RelativeUnit.MINUTES,
                )
                // Swap the minute count inside the relative text for a minutes-and-seconds measure.
                return if (fixedRelative.contains(standardMinute))
                    fixedRelative.replace(standardMinute, standardWithSeconds)
                else null
            }

            "countdown", "timer" -> {
                val remaining = time - now
                // countdown rounds up and never goes below zero, so 1500 ms left gives 2 seconds
                // and any past time gives 0; timer rounds the absolute difference down, so 1500 ms
                // on either side gives 1.
                val seconds = if (kind == "countdown") kotlin.math.ceil(remaining.coerceAtLeast(0.0) / 1000)
                else kotlin.math.floor(kotlin.math.abs(remaining) / 1000)
                // formatElapsedTime renders the seconds as a clock, for example 65 as 01:05, and
                // adds an hours field beyond 59:59.
                return DateUtils.formatElapsedTime(seconds.toLong())
            }

            else -> {
                // Other kinds take the form part-style, such as date-long or time-short. The limit
                // leaves any further dashes in the style part, which then matches no style and
                // returns null.
                val parts = kind.split('-', limit = 2)
                if (parts.size != 2) return null
                val style = when (parts[1]) {
                    "full" -> DateFormat.FULL
                    "long" -> DateFormat.LONG
                    "medium" -> DateFormat.MEDIUM
                    "short" -> DateFormat.SHORT
                    else -> return null
                }
                val locale = Locale.forLanguageTag(tag)
                val formatter = when (parts[0]) {
                    "date" -> DateFormat.getDateInstance(style, locale)
                    "time" -> DateFormat.getTimeInstance(style, locale)
                    else -> return null
                }
                // TimeZone.getTimeZone falls back to GMT for an unknown id instead of failing.
                formatter.timeZone = TimeZone.getTimeZone(zone)
                // Converting to Long truncates any fractional millisecond.
                return formatter.format(Date(time.toLong()))
            }
        }
    }
}
