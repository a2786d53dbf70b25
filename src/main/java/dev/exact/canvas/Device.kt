/*
 * Gathers the device settings the native engine needs into one immutable snapshot and passes them
 * to it in a single call. `read` queries the configuration and system services once, using the
 * helpers for scale, orientation, hour-cycle tag and localized date text. `tell` then forwards
 * every field. `scale` is also used to turn the system touch slop from pixels into points. `read`
 * has to be called again to pick up a change, since a `Device` never updates itself.
 */
package dev.exact.canvas

import android.animation.ValueAnimator
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.icu.text.DateFormatSymbols
import android.icu.text.DecimalFormatSymbols
import android.icu.util.GregorianCalendar
import android.icu.util.ULocale
import android.os.Build
import android.text.format.DateFormat
import android.view.Display
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityManager
import java.util.Locale
import kotlin.math.min

/** The device settings the engine needs, read in one pass and handed over in one call. */
data class Device(
    /* System night mode is on. */
    val night: Boolean,

    /* The user's font scale. */
    val fontScale: Float,

    /* The first configured locale, as a language tag. */
    val locale: String,
    val rtl: Boolean,

    /* The user's 24-hour clock preference. */
    val hour24: Boolean,

    /* System animations are turned off. */
    val noAnimations: Boolean,

    /* The font weight adjustment is set and above zero. */
    val boldText: Boolean,

    /* Raised contrast on API 34+, or high-contrast text on API 36+. */
    val highContrast: Boolean,

    /* The configuration reports a finger touchscreen. */
    val touch: Boolean,

    /* The UI mode type is television. */
    val tv: Boolean,

    /** The scaled touch slop divided by [Companion.scale]. */
    val touchSlop: Float,

    /** Date and time patterns followed by localized names, one per line. */
    val dates: String,

    /**
     * A locale tag that forces the user's hour cycle, or empty when the locale's own
     * pattern already agrees with it.
     */
    val formatLocale: String,

    /**
     * 0 without an accessibility manager, 1 with one, 2 when touch exploration is on.
     */
    val screenReader: Int,

    /*
     * The display rotation and whether the screen stands upright for it, packed into bits.
     */
    val orientation: Int,
) {
    /** Passes every setting to the engine in one call. */
    fun tell() {
        // The arguments are positional and follow the constructor order. Several neighbours are
        // Booleans, so swapping two of them on either side would still compile but deliver the
        // wrong values.
        Native.configure(
            night, fontScale, locale, rtl, hour24, noAnimations, boldText, highContrast, touch, tv,
            touchSlop, dates, formatLocale, screenReader, orientation,
        )
    }

    companion object {
        /** The height a TV screen is scaled against. */
        private const val TV_HEIGHT = 1080f

        /** Whether the UI mode type is television. */
        fun tv(context: Context): Boolean =
            context.getSystemService(UiModeManager::class.java)?.currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION

        /**
         * Pixels per point: the display density, or on TV the shorter screen side over
         * [TV_HEIGHT].
         */
        fun scale(context: Context): Float {
            // On TV the shorter side decides the scale. For example, a 3840x2160 panel gives 2160
            // / 1080 = 2 pixels per point, whatever density it reports.
            val metrics = context.resources.displayMetrics
            return if (tv(context)) min(metrics.widthPixels, metrics.heightPixels) / TV_HEIGHT
            else metrics.density
        }

        /** Reads all settings from the current configuration and system services. */
        fun read(context: Context): Device {
            // `tv` is computed once and reused for the field. `scale` asks the UiModeManager again
            // on its own.
            val configuration = context.resources.configuration
            val tv = tv(context)
            // Contrast raised above the default on 34+.
            var highContrast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && (context.getSystemService(UiModeManager::class.java)?.contrast ?: 0f) > 0f
            // On 36+ high-contrast text counts as well.
            if (Build.VERSION.SDK_INT >= 36) {
                // This only adds to the API 34 result. High-contrast text can turn the flag on,
                // but it never turns off a raised contrast.
                highContrast =
                    highContrast || context.getSystemService(AccessibilityManager::class.java)
                        ?.isHighContrastTextEnabled == true
            }
            // The preference is read once so that `dates` and `formatLocale` are built from the
            // same value as the `hour24` field.
            val hour24 = DateFormat.is24HourFormat(context)
            val orientation = orientation(context)
            // Only the first configured locale is used for the tag, the date text and the
            // hour-cycle tag. Any other locales in the list are ignored.
            return Device(
                night = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES,
                fontScale = configuration.fontScale,
                locale = configuration.locales[0].toLanguageTag(),
                rtl = configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL,
                noAnimations = !ValueAnimator.areAnimatorsEnabled(),
                boldText = configuration.fontWeightAdjustment !=
                    Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED &&
                    configuration.fontWeightAdjustment > 0,
                highContrast = highContrast,
                touch = configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER,
                tv = tv,
                touchSlop = ViewConfiguration.get(context).scaledTouchSlop / scale(context),
                hour24 = hour24,
                dates = dates(configuration.locales[0], hour24),
                formatLocale = formatLocale(
                    configuration.locales[0],
                    hour24,
                ),
                orientation = orientation,
                screenReader = context.getSystemService(AccessibilityManager::class.java)?.let {
                    // A missing AccessibilityManager gives 0 through the elvis.
                    if (it.isTouchExplorationEnabled) 2 else 1
                } ?: 0,
            )
        }

        /**
         * Rotation in bits 2-3, bit 4 set, and in bits 0-1 the rotation, advanced by one
         * when the real size does not stand upright for it. 0 when no display is found.
         */
        fun orientation(context: Context): Int {
            // `context.display` throws UnsupportedOperationException for a context with no
            // display. The code then falls back to the default display from DisplayManager, and
            // returns 0 if that is missing too.
            val display = try {
                context.display
            } catch (e: UnsupportedOperationException) {
                null
            } ?: context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
                ?: return 0
            val rotation = display.rotation
            val size = Point().apply { display.getRealSize(this) }
            // For even rotations, upright means portrait or square; for odd rotations, it means
            // landscape or square. A square screen therefore always counts as upright.
            val upright = if (rotation % 2 == 0) size.y >= size.x else size.x >= size.y
            // Take a 90° rotation (1) on a 2400x1080 screen: it is upright, so the result is 4 |
            // 16 | 1 = 21. Take rotation 0 on a landscape 2560x1600 screen: it is not upright, so
            // the result is 0 | 16 | 1 = 17. Bit 4 keeps a real rotation of 0 from matching the
            // no-display result of 0.
            return rotation shl 2 or 0x10 or ((if (upright) rotation else rotation + 1) % 4)
        }

        /**
         * Picks the locale's preferred ordering and punctuation for the fields in `skeleton`.
         */
        private fun bestPattern(locale: Locale, skeleton: String): String =
            android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton)

        /** Weekday names from Monday to Sunday; the symbol arrays start at index 1 with Sunday. */
        private fun reorderWeekdays(names: Array<String>): List<String> =
            (2..8).map { names[(it - 1) % 7 + 1] }

        /**
         * A language tag with the "hc" keyword set to the user's hour cycle, or empty when
         * the locale's pattern already uses that cycle, the pattern is empty, or the tag
         * is longer than 64 characters.
         */
        internal fun formatLocale(locale: Locale, twentyFourHours: Boolean): String {
            // Only the parts outside quoted literals count when looking for a 12-hour field.
            val pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "j")
            // Splitting on the apostrophe leaves text inside quotes at the odd indices. For
            // example, "HH 'h'" gives ["HH ", "h", ""], so the quoted h is not counted.
            val onLiterals = pattern.splitToSequence('\'').filterIndexed { i, _ -> i % 2 == 0 }
            // This is true when the locale's own pattern uses a 12-hour field (h or K).
            val hourCycle = onLiterals.any { 'h' in it || 'K' in it }
            // If the user wants 24-hour time and the pattern has no 12-hour field, or wants
            // 12-hour time and it has one, the locale already agrees and the result is empty.
            if (pattern.isEmpty() || twentyFourHours != hourCycle) return ""
            // For example, en-US with "h:mm a" and a 24-hour preference produces "en-US-u-hc-h23".
            val tag = Locale.Builder()
                .setLocale(locale)
                .setUnicodeLocaleKeyword("hc", if (twentyFourHours) "h23" else "h12")
                .build()
                .toLanguageTag()
            // A tag over 64 characters yields empty, as if no override were needed.
            return if (tag.length <= 64) tag else ""
        }

        /**
         * Builds newline-separated text: five patterns, then two AM/PM markers, the zero digit,
         * four groups of twelve month names, Monday-to-Sunday abbreviated and wide weekdays, and
         * two eras. That makes 72 lines when every symbol array is full length.
         */
        private fun dates(locale: Locale, twentyFourHours: Boolean): String {
            // Everything is resolved in the Gregorian calendar.
            val calendar = ULocale.forLocale(locale)
                .setKeywordValue("calendar", "gregorian")
                .toLocale()
            // H gives a 0-23 hour and h gives a 1-12 hour, so the patterns follow the user's
            // setting rather than the locale default.
            val time = if (twentyFourHours) "Hm" else "hm"
            // The order is fixed: date, time, time with seconds, date-time, and date-time with
            // seconds. Whatever reads the text depends on these positions.
            val formats = listOf(
                bestPattern(calendar, "yMMMd"),
                bestPattern(calendar, time),
                bestPattern(calendar, "${time}s"),
                bestPattern(calendar, "yMMMd$time"),
                bestPattern(calendar, "yMMMd${time}s"),
            )
            // The symbols come from a Gregorian calendar so the month and era names match the
            // Gregorian patterns.
            val symbols = DateFormatSymbols(GregorianCalendar(calendar), calendar)
            // `cycle` holds the locale's zero digit, such as '0' or a native digit.
            val cycle = DecimalFormatSymbols.getInstance(calendar).zeroDigit

            // The symbol arrays start with Sunday at index 1, which is why `reorderWeekdays` is
            // applied.
            val weekdays = symbols.getWeekdays(DateFormatSymbols.FORMAT, DateFormatSymbols.ABBREVIATED)
            // `take` caps each group, so a longer array cannot shift the lines that follow. A
            // shorter array would still shorten the text.
            return (formats +
                symbols.getAmPmStrings().take(2) +
                cycle.toString() +
                symbols.getMonths(DateFormatSymbols.FORMAT, DateFormatSymbols.ABBREVIATED).take(12) +
                symbols.getMonths(DateFormatSymbols.FORMAT, DateFormatSymbols.WIDE).take(12) +
                symbols.getMonths(DateFormatSymbols.STANDALONE, DateFormatSymbols.ABBREVIATED).take(12) +
                symbols.getMonths(DateFormatSymbols.STANDALONE, DateFormatSymbols.WIDE).take(12) +
                reorderWeekdays(weekdays) +
                reorderWeekdays(symbols.getWeekdays(DateFormatSymbols.FORMAT, DateFormatSymbols.WIDE)) +
                symbols.eras.take(2)).joinToString("\n")
        }
    }
}
