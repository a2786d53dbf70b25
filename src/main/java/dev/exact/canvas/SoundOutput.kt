/*
 * The app's sound effects: one mixer track in the exact_sound engine, fed the engine's SOUND
 * demands. A demand carries the sound files as "sounds" (URLs resolved under the asset root, or
 * app:/ files) and the voice ops as "ops" (kind, id, sound, at, gain, rate, pan, ramp). The track
 * opens on the first demand and reopens when the sound list changes. It pauses while the window
 * is in the background and resumes when it comes back, re-rooted when the assets move. The policy
 * decides the audio attributes, whether focus is asked (held while the track is open, with an
 * interruption pausing it) and whether a silent ringer mutes new voices.
 */
package dev.exact.canvas

import android.app.Activity
import android.media.AudioManager
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ComposeLambda
import unnamed.ResultCallback

class SoundOutput(
    private val activity: Activity,
    private val root: () -> File,
    private val policy: SoundPolicy,
) {
    private val backend: SoundBackend = NativeSoundBackend.INSTANCE

    // The URLs as the engine sent them, and the files they resolved to, by sound index.
    private var urls = emptyList<String>()
    private var paths = emptyArray<String>()

    // Filled by the engine on open: whether each sound has a finite length.
    private var finite = BooleanArray(0)

    // 0 while no track is open.
    private var track = 0L
    private var foreground = true
    private var interrupted = false

    // Whether the open track was paused, so only a paused track is resumed.
    private var paused = false
    private var destroyed = false
    private var claim: AudioClaim? = null

    fun apply(state: JSONObject) {
        if (destroyed) return
        val sounds = state.optJSONArray("sounds")
        if (sounds != null) sounds(sounds)
        if (track == 0L) open()
        if (track == 0L) return
        val ops = state.optJSONArray("ops") ?: return
        val silent = policy.obeyRinger && silentRinger()
        for (i in 0 until ops.length()) {
            val op = ops.getJSONObject(i)
            // A ringer set to silent or vibrate starts no new voice; other ops still apply.
            if (silent && op.getInt("kind") == PLAY) continue
            try {
                backend.op(track, op)
            } catch (error: Exception) {
                Log.w(TAG, "sound op: $error")
            }
        }
    }

    fun foreground(on: Boolean) {
        if (foreground == on) return
        foreground = on
        // Coming back after focus was lost asks for it again.
        if (on && interrupted && track != 0L) {
            claim?.release()
            claim = null
            interrupted = false
            askFocus()
        }
        playing()
    }

    /** The asset root moved: the files are resolved again and the track reopened on them. */
    fun reroot() {
        if (destroyed) return
        paths = resolve(urls)
        close()
        open()
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        close()
    }

    fun state(): JSONObject {
        if (track == 0L) return closedState().put("mode", mode())
        val counts = JSONArray()
        try {
            for (count in backend.counts(track)) counts.put(count)
        } catch (error: Exception) {
            Log.w(TAG, "sound counts: $error")
        }
        val finiteSounds = JSONArray()
        for (each in finite) finiteSounds.put(each)
        return JSONObject()
            .put("open", true)
            .put("mode", mode())
            .put("paused", paused)
            .put("sounds", paths.size)
            .put("finite", finiteSounds)
            .put("counts", counts)
    }

    private fun mode(): String = policy.focus ?: if (policy.obeyRinger) "ambient" else "playback-mix"

    private fun sounds(sounds: JSONArray) {
        val next = (0 until sounds.length()).map { sounds.getString(it) }
        if (next == urls) return
        urls = next
        paths = resolve(next)
        // The track holds the old list of sounds, so it is reopened on the new one.
        close()
    }

    // A sound that cannot be resolved keeps its index with an empty path.
    private fun resolve(urls: List<String>): Array<String> {
        val base = root()
        return urls.map { Sources.INSTANCE.file(it, base, appFiles)?.path ?: "" }.toTypedArray()
    }

    private fun open() {
        if (destroyed || paths.isEmpty()) return
        finite = BooleanArray(paths.size)
        track = try {
            backend.open(paths, policy, finite)
        } catch (error: Exception) {
            Log.w(TAG, "sound open: $error")
            0L
        }
        if (track == 0L) return
        paused = false
        askFocus()
        playing()
    }

    private fun askFocus() {
        val focus = policy.focus ?: return
        if (claim == null) {
            claim = AudioFocus.claim(focus, policy.attributes(), false, ResultCallback<String, Unit> { focusChanged(it) })
        }
    }

    private fun close() {
        claim?.release()
        claim = null
        interrupted = false
        val open = track
        track = 0L
        if (open != 0L) backend.close(open)
    }

    private fun focusChanged(state: String) {
        if (claim == null) return
        interrupted = state != "active"
        playing()
    }

    // Pauses or resumes the open track after a change of foreground or focus.
    private fun playing() {
        if (track == 0L) return
        if (!foreground || interrupted) {
            if (!paused) backend.pause(track)
            paused = true
        } else if (paused) {
            paused = false
            if (!backend.resume(track, paths, policy, finite)) {
                // The engine lost the track while it was paused; a new one takes its place.
                close()
                open()
            }
        }
    }

    private fun silentRinger(): Boolean {
        val audio = activity.getSystemService(AudioManager::class.java) ?: return false
        return audio.ringerMode != AudioManager.RINGER_MODE_NORMAL
    }

    // app:/ URLs name the app's own files.
    private val appFiles = object : ComposeLambda<String, File?> {
        override fun invoke(url: String): File? =
            try { Native.appFile(url.removePrefix("app:/"))?.let { File(it) } } catch (e: UnsatisfiedLinkError) { null }
    }

    companion object {
        private const val TAG = "exact"
        private const val PLAY = 1

        /** The sound state reported when no sound output is running. */
        @JvmStatic
        fun closedState(): JSONObject = JSONObject().put("open", false)
    }
}
