package dev.exact.app

import android.os.Looper
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * The engine's side for the picker, share and claim tests: what the app hands back to the engine
 * (taken with Records.replies, as an agent turn takes it) and how to read it.
 */
internal object ExtrasEngine {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs [onMain] while the owner thread holds still, then returns what the app handed the
     * engine meanwhile, taken on the owner thread before the owner's own deliveries reach it.
     */
    fun handed(onMain: () -> Unit): JSONArray = Records.replies(10) {
        onMain()
        idle()
    }

    /** Every answer given to request [id] among [handed], in order. */
    fun answers(handed: JSONArray, id: Int): List<Any?> =
        (0 until handed.length()).map { handed.opt(it) }
            .filter { it is JSONArray && it.getInt(0) == id }
            .map { (it as JSONArray).opt(1) }

    /** The topics handed to the engine that start with [prefix], without it. */
    fun changed(handed: JSONArray, prefix: String): List<String> =
        (0 until handed.length()).map { handed.opt(it) }
            .filterIsInstance<String>()
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
}
