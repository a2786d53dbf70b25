/*
 * Turns JSON tactile requests from surfaces into Android vibrations. told parses each request and
 * either records a repeating texture amplitude for that surface or plays a one-shot pattern. A
 * pattern becomes a composition of click and tick primitives when every event is transient and
 * both primitives are supported; otherwise it becomes a waveform on a 10 ms amplitude grid. All
 * surfaces share one motor, so texture plays the largest recorded amplitude, and one shared replay
 * runnable on the main looper resumes it once a pattern ends or the minimum gap has passed. The
 * fields playing, patternEnds and playedAt record what the motor is doing.
 */
package dev.exact.canvas

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.system.Os
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.CompositionCompat
import unnamed.VibrationAttributesFactory
import kotlin.math.roundToInt

/** Plays the tactile effects that surfaces request. */
class SurfaceHaptics (private val context: Context, suspended: Boolean) {

    /**
     * Null when the VibratorManager service is unavailable or the device has no motor; told then
     * returns at once.
     */
    private val vibrator: Vibrator? = context.getSystemService(VibratorManager::class.java)?.defaultVibrator?.takeIf { it.hasVibrator() }
    private val handler = Handler(Looper.getMainLooper())
    /** Whether tactile requests are logged. */
    private val log = Os.getenv("EXACT_LOG_REQUESTS") == "1"

    /**
     * Maps a surface id to its texture amplitude, 1 to 255; a zero amplitude is removed rather
     * than stored.
     */
    private val textures = HashMap<Int, Int>()
    /**
     * The one runnable that both pattern and texture post, so a single removeCallbacks cancels any
     * pending replay.
     */
    private val replay = Runnable { texture() }

    /** Whether the haptics are suspended; suspending stops whatever is playing. */
    var suspended: Boolean = suspended
        set(suspended) {
            // The constructor's initial value is stored directly without running this setter, so
            // nothing is cleared at construction.
            field = suspended
            if (suspended) {
                textures.clear()
                handler.removeCallbacks(replay)
                stop()
            }
        }
    /** When the current pattern ends, in uptime milliseconds. */
    private var patternEnds: Long = 0
    /** The texture amplitude last applied to the vibration motor, or -1 for a pattern. */
    private var playing: Int = 0
    /**
     * Uptime of the last texture change, used with MIN_GAP_MS to throttle changes.
     */
    private var playedAt: Long = 0

    private fun vibrate (vibrator: Vibrator, effect: VibrationEffect) {
        // From API 33 the factory's attributes are used; below that, assistance-sonification audio
        // attributes go with the effect.
        if (Build.VERSION.SDK_INT >= 33)
            vibrator.vibrate(effect, VibrationAttributesFactory.attributes())
        else vibrator.vibrate(
            effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build(),
        )
    }

    /** Returns the intensity curve of a pattern, flat when it has none. */
    private fun curve (params: JSONArray?): (Double) -> Double {
        // The !! is reached only when the length is above zero, so params is not null there.
        val curves = List(params?.length() ?: 0) { params!!.getJSONObject(it) }
        // Takes the first curve whose parameter is intensity; each point is a [time, value] pair.
        val points = curves.firstOrNull { it.optString("parameter") == "intensity" }?.getJSONArray("points") ?: return ::flatCurve
        val values = List(points.length()) { points.getJSONArray(it).run { getDouble(0) to getDouble(1) } }
        if (values.isEmpty()) return ::unitCurve
        // Points are expected in ascending time order, because interpolate searches for the first
        // later point.
        return { time -> interpolate(values, time) }
    }

    private fun enabled (): Boolean {
        if (Build.VERSION.SDK_INT >= 33)
            // From API 33 no setting is read here.
            return true
        // Below API 33 the user's touch feedback setting is checked here.
        return Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0
    }

    /** Plays a pattern effect. */
    private fun pattern (vibrator: Vibrator, pattern: JSONObject) {
        val events = pattern.optJSONArray("events") ?: return
        if (events.length() == 0) return
        val envelope = curve(pattern.optJSONArray("curves"))
        val models = (0 until events.length()).map { events.getJSONObject(it) }

        val effect: VibrationEffect
        // Every event must be transient and the device must support both CLICK and TICK; otherwise
        // the amplitude grid below is used.
        if (models.all { it.optString("type") == "transient" } && vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK)) {
            // Transients only: compose them from primitives.
            val sorted = models.sortedBy { it.optDouble("time") }
            // Sharpness of 0.5 or more picks CLICK, anything lower picks TICK.
            val slow = IntArray(sorted.size) { if (sorted[it].optDouble("sharpness") >= 0.5) VibrationEffect.Composition.PRIMITIVE_CLICK else VibrationEffect.Composition.PRIMITIVE_TICK }
            // The device reports durations in the order asked, so index 0 is CLICK and index 1 is
            // TICK, in milliseconds.
            val medium = vibrator.getPrimitiveDurations(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK)
            val minimum = medium[0]
            val slowest = medium[1]
            val exact = Build.VERSION.SDK_INT >= 36
            // Event times are in seconds and become whole milliseconds, so 0.0125 becomes 13.
            val moments = IntArray(sorted.size) { (sorted[it].optDouble("time") * 1000).roundToInt() }
            val lengths = IntArray(sorted.size) { if (slow[it] == VibrationEffect.Composition.PRIMITIVE_CLICK) minimum else slowest }
            val (delays, ends) = schedule(moments, lengths, exact)

            val composition = VibrationEffect.startComposition()
            sorted.indices.forEach { index ->
                val model = sorted[index]
                val strength = model.optDouble("intensity", 0.0)
                val shaped = (strength * envelope(model.optDouble("time")))
                // Intensity is scaled by the envelope at the event's time and clamped to 0..1, so
                // 0.8 × 1.5 gives 1.
                val intensity = shaped.toFloat().coerceIn(0f, 1f)
                if (exact) CompositionCompat.addPrimitive(composition, slow[index], intensity, delays[index])
                else composition.addPrimitive(slow[index], intensity, delays[index])
            }
            patternEnds = SystemClock.uptimeMillis() + ends
            effect = composition.compose()
        } else {
            // Write the events onto a grid of amplitudes.
            val spans = models.map { event ->
                val time = event.optDouble("time"); val length = if (event.optString("type") == "transient") TRANSIENT_MS / 1000.0 else event.optDouble("duration", 0.0)
                time to length
            }
            // The end counts at least TRANSIENT_MS per event, so a transient at 0.5 s ends at 0.52
            // s.
            val end = models.maxOf { it.optDouble("time") + maxOf(it.optDouble("duration", 0.0), TRANSIENT_MS / 1000.0) }
            // 0.52 s gives 52 cells; the count is held between 1 and 3000, which is 30 s at most.
            val count = ((end * 1000 / GRID_MS).toInt()).coerceIn(1, 3000)
            val amplitudes = IntArray(count)
            for (index in models.indices) {
                val model = models[index]
                val (time, length) = spans[index]
                val strength = model.optDouble("intensity", 0.0)
                // Event at 0.5 s lasting 0.02 s fills cells 50 and 51; an end beyond the grid is
                // cut off at count.
                val from = (time * 1000 / GRID_MS).toInt()
                var to = ((time + length) * 1000 / GRID_MS).toInt()
                if (to > count) to = count
                for (sample in from until to) {
                    val shaped = strength * envelope(sample * GRID_MS / 1000.0)
                    // Intensity 0.5 gives 127.5, which rounds to 128; where events overlap, the
                    // larger amplitude is kept.
                    val amplitude = (shaped * 255).roundToInt().coerceIn(0, 255)
                    amplitudes[sample] = maxOf(amplitude, amplitudes[sample])
                }
            }
            patternEnds = SystemClock.uptimeMillis() + count * GRID_MS
            effect = if (vibrator.hasAmplitudeControl()) VibrationEffect.createWaveform(LongArray(count) { GRID_MS }, amplitudes, -1)
            else {
                // Without amplitude control, off and on durations alternate starting with off:
                // [0,0,200,200,0] gives [20,20,10], meaning 20 ms off, 20 on, 10 off.
                val runs = ArrayList<Long>(); runs.add(0L); var buzzing = false
                for (sample in 0 until count) {
                    if ((amplitudes[sample] > 0) != buzzing) { runs.add(0L); buzzing = !buzzing }
                    runs[runs.size - 1] += GRID_MS
                }
                VibrationEffect.createWaveform(runs.toLongArray(), -1)
            }
        }
        // -1 never equals a texture amplitude of 0 to 255, so the next texture call cannot skip as
        // unchanged.
        playing = -1
        vibrate(vibrator, effect)
        handler.removeCallbacks(replay)
        // Replays the texture once the pattern ends, so a texture interrupted by the pattern
        // resumes or the motor is cancelled.
        handler.postDelayed(replay, maxOf(0L, patternEnds - SystemClock.uptimeMillis()))
        if (log) Log.i(TAG, "haptics: a pattern of ${events.length()} events")
    }

    /** Stops playing immediately. */
    private fun stop () {
        // Cancels only when a texture is on or a pattern has not yet ended.
        if (playing != 0 || patternEnds > SystemClock.uptimeMillis())
            vibrator?.cancel()
        playing = 0
        patternEnds = 0
    }

    /** Plays the strongest requested texture, throttled. */
    private fun texture () {
        val vibrator = vibrator ?: return
        val moment = textures.values.maxOrNull() ?: 0
        // Nothing to do when the strongest amplitude is already playing.
        if (moment == playing) return

        val now = SystemClock.uptimeMillis()
        // Waits for whichever comes later: the end of the pattern or MIN_GAP_MS after the last
        // change; it then retries through replay.
        val bye = maxOf(patternEnds - now, playedAt + MIN_GAP_MS - now)
        handler.removeCallbacks(replay)
        if (bye > 0) { handler.postDelayed(replay, bye); return }

        playing = moment; playedAt = now
        if (moment == 0) vibrator.cancel()
        else {
            // A single TEXTURE_MS segment with repeat index 0 loops until it is cancelled or
            // replaced.
            val effect = VibrationEffect.createWaveform(longArrayOf(TEXTURE_MS), intArrayOf(moment), 0)
            vibrate(vibrator, effect)
        }
        if (log) Log.i(TAG, "haptics: texture at $moment")
    }

    /** Plays the tactile request a surface reports, replacing its previous one. */
    fun told (id: Int, json: String) {
        val vibrator = vibrator ?: return
        if (suspended || !enabled()) return
        val playable = try { JSONObject(json) } catch (error: JSONException) { Log.w(TAG, "haptics: $error"); return }

        if (playable.has("texture")) {
            val texture = playable.optJSONObject("texture")
            // A texture key that does not hold an object gives amplitude 0, which removes this
            // surface's texture.
            val amplitude = if (texture == null) 0 else (texture.optDouble("intensity", 0.0) * 255).roundToInt().coerceIn(0, 255)
            if (amplitude != 0 && vibrator.hasAmplitudeControl()) textures[id] = amplitude
            else textures.remove(id)
            texture()
        } else {
            // Play a pattern, replacing whatever was before.
            val pattern = playable.optJSONObject("pattern") ?: return; pattern(vibrator, pattern)
        }
    }

    /** Stops playing and leaves no pending work behind. */
    fun destroy () { suspended = true }

    companion object {
        const val TAG = "exact"
        /** Shortest gap between texture changes, in milliseconds. */
        const val MIN_GAP_MS = 16L
        /** Length of one texture waveform segment, which repeats. */
        const val TEXTURE_MS = 1000L
        /** Step of the pattern amplitude grid, in milliseconds. */
        const val GRID_MS = 10L
        /** Length of a transient event, in milliseconds. */
        const val TRANSIENT_MS = 20L

        /** Returns the delay before each primitive and the time the last one ends, in milliseconds. */
        fun schedule (moments: IntArray, lengths: IntArray, exact: Boolean): Pair<IntArray, Int> {
            val delays = IntArray(moments.size)
            var previous = 0; var end = 0
            for (i in moments.indices) {
                val start = if (exact) moments[i] else maxOf(moments[i], previous)
                // Exact mode measures each delay from the previous moment. Otherwise a primitive
                // starts no earlier than the previous one ends. Moments [0,10] and lengths [12,12]
                // give delays [0,0] and end 24 otherwise, or [0,10] and end 22 when exact.
                delays[i] = if (exact) moments[i] - (if (i == 0) 0 else moments[i - 1]) else start - previous
                previous = lengths[i] + start
                end = maxOf(end, previous)
            }
            return delays to end
        }

        private fun flatCurve (@Suppress("UNUSED_PARAMETER") time: Double) = 1.0

        /** Returns the curve's value, interpolated between the points. */
        private fun interpolate (points: List<Pair<Double, Double>>, time: Double): Double {
            // The previous point's time is at most time and the next is later, so the divisor
            // below is never zero.
            val after = points.indexOfFirst { (moment) -> moment > time }
            return when (after) {
                0 -> points[0].second
                -1 -> points.last().second
                else -> {
                    val (before, value) = points[after - 1]
                    val (next, amount) = points[after]
                    // Points (0,0) and (1,1) at time 0.25 give 0.25; times before the first point
                    // or at or after the last take the end value.
                    value + (amount - value) * (time - before) / (next - before)
                }
            }
        }

        private fun unitCurve (@Suppress("UNUSED_PARAMETER") time: Double) = 1.0
    }
}
