/*
 * Turns an encoded orientation lock into the activity's requestedOrientation and reports every
 * outcome through Exact.orientationApplied. Orientations are bit flags: 1 portrait-primary, 2
 * portrait-secondary, 4 landscape-primary and 8 landscape-secondary, so 15 allows all of them.
 * told intersects the requested bits with masks for the natural orientation and the current
 * rotation, then checks the result against what the original request or a large display allows. It
 * then either picks a request or falls back to the original. manifest keeps the original request
 * and said keeps the last note sent.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Display
import org.json.JSONObject

/** Applies orientation locks to the activity and reports each result to the engine. */
internal class Orientation(private val activity: Activity, private val string: (IntArray, Int) -> Pair<String, Int>) {
    /** The requested orientation before any lock, read once and restored on release. */
    private var manifest: Int? = null

    /** The last violation said, so a re-applied identical set does not repeat it. */
    private var said: String? = null

    /**
     * Applies the lock encoded in [spec] from [start] and reports it. A zero at [start] releases
     * the lock; otherwise there follow the allowed orientation bits, whether to keep to the
     * natural orientation, whether to hold the current rotation, and the number of
     * requesting views, each given as a view id followed by a string read with [string].
     */
    fun told(spec: IntArray, start: Int) {
        // The activity's request is read only on the first call, so later calls restore the
        // original rather than a lock set here.
        val orig = manifest ?: activity.requestedOrientation.also { manifest = it }
        if (spec[start] == 0) {
            // Releasing the lock restores the original request.
            activity.requestedOrientation = orig
            said = null
            report(JSONObject().put("asked", JSONObject.NULL).put("held", false), false, null)
            return
        }

        // After a nonzero start come the allowed bits, the natural flag, the hold flag and the view
        // count. Then each view has an id and a string, and the second part of string's Pair is
        // the index after that string.
        val natable = spec[start + 1]
        val rot = spec[start + 2] != 0
        val fix = spec[start + 3] != 0
        val slots = ArrayList<String>()
        var p = start + 5
        repeat(spec[start + 4]) {
            val view = spec[p]
            val d = string(spec, p + 1)
            p = d.second
            slots.add("view $view \"${d.first}\"")
        }

        val heading = rotationBit()
        // A flag that is off contributes ALL and leaves the bits as they are. For example, natable
        // 15 with the natural flag on a portrait-natural display gives 15 and 1 and 15 = 1.
        val bit = natable and (if (rot) naturalBit() else ALL) and (if (fix) heading else ALL)
        // On a display at least 600 dp wide at API level 36 or above, every orientation counts as
        // available.
        val big = activity.resources.configuration.smallestScreenWidthDp >= 600 && Build.VERSION.SDK_INT >= 36
        val dev = if (big) ALL else bits(orig)
        val applied = JSONObject()
            .put("rotation", ORIENTATIONS.getOrNull(heading.countTrailingZeroBits()) ?: "unknown")
        val ask: Int?
        val why: String?
        val axis: Boolean
        if (bit == 0) {
            // Zero bits means the requests exclude each other, and only this case reports axis as
            // true.
            ask = null
            why = "orientationlock: conflict: ${slots.joinToString(", ")}; none held"
            applied.put("why", "conflict")
            axis = true
        } else if (fix) {
            // Holding the current rotation locks the display as it is.
            ask = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            why = null
            axis = false
        } else if (big) {
            ask = null
            why = null
            applied.put("why", "a display 600 dp wide applies no type")
            axis = false
        } else if (bit and dev == 0) {
            // The lock shares no bit with the original request, for example bit 4 against a
            // PORTRAIT original that gives 1.
            ask = null
            why = "orientationlock: ${slots.joinToString(", ")}: this device does not show it"
            applied.put("why", "this device does not show it")
            axis = false
        } else {
            // For example, bit 1 with an unspecified original, whose bits are 15, gives
            // SCREEN_ORIENTATION_PORTRAIT.
            ask = value(bit and dev, orig)
            why = null
            axis = false
        }
        activity.requestedOrientation = ask ?: orig
        // A kept original that is missing from NAMES, such as USER_PORTRAIT, is reported as its
        // number.
        applied
            .put("asked", ask?.let { NAMES[it] ?: it.toString() } ?: JSONObject.NULL)
            .put("held", ask != null)
        // A note is sent only when it differs from the last one. A null why resets said, so a
        // later violation is sent again.
        report(applied, axis, if (why != said) why else null)
        said = why
    }

    /** The current display rotation as an orientation bit. */
    private fun rotationBit(): Int {
        val rotation = display()?.rotation ?: 0
        // The table is indexed by Display.rotation, 0 to 3, and chosen by panel shape. For
        // example, rotation 1 gives 4 on a portrait-natural display and 1 on a landscape-natural
        // one. A missing display counts as rotation 0.
        return (if (portraitPanel()) intArrayOf(1, 4, 2, 8) else intArrayOf(4, 1, 8, 2))[rotation and 3]
    }

    /** The bit of the display's natural orientation. */
    private fun naturalBit(): Int = if (portraitPanel()) 1 else 4

    private fun display(): Display? = activity.display

    /** Whether the display is portrait-natural; a display without a mode counts as portrait. */
    private fun portraitPanel(): Boolean =
        (display()?.mode?.run { physicalHeight >= physicalWidth } ?: true)

    private fun report(applied: JSONObject, axis: Boolean, note: String?) =
        Exact.orientationApplied(applied.toString(), axis, note)

    /** The orientation bits a requested orientation allows. */
    private fun bits(requested: Int): Int = when (requested) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> 1
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> 2
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> 4
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> 8
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> 3
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> 12
        ActivityInfo.SCREEN_ORIENTATION_NOSENSOR -> naturalBit()
        else -> ALL
    }

    /** The requested orientation for a set of bits, keeping [requested] when it already matches. */
    private fun value(b: Int, requested: Int): Int = when (b) {
        // This branch is checked first, so an original whose bits equal b is kept, for example
        // USER_PORTRAIT for b 3, which the later branches would never produce.
        bits(requested) -> requested
        1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        4 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        12 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    private companion object {
        const val ALL = 15

        /** Names of the orientation bits, by bit index. */
        val ORIENTATIONS = arrayOf("portrait-primary", "portrait-secondary", "landscape-primary", "landscape-secondary")

        /** Report names of the requested orientations. */
        val NAMES = mapOf(
            ActivityInfo.SCREEN_ORIENTATION_LOCKED to "locked",
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT to "sensorPortrait",
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE to "sensorLandscape",
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to "portrait",
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT to "reversePortrait",
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to "landscape",
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE to "reverseLandscape",
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER to "fullUser"
        )
    }
}
