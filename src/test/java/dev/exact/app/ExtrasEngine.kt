package dev.exact.app

import android.os.Looper
import dev.exact.canvas.Exact
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * The engine's side for the picker, share and claim tests: request records in the word layout
 * Requests reads, handed in as the owner hands them to the main thread, and what the app hands
 * back to the engine, taken on the owner thread as an agent turn takes it.
 */
internal object ExtrasEngine {
    /** A string as the engine packs it: its byte length, then its bytes four to a word, low byte first. */
    fun str(value: String): IntArray {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val words = IntArray((bytes.size + 3) / 4)
        for (i in bytes.indices) words[i / 4] = words[i / 4] or ((bytes[i].toInt() and 0xff) shl (8 * (i % 4)))
        return intArrayOf(bytes.size) + words
    }

    /** One request record: kind, id, the payload's length, then the payload. */
    fun record(kind: Int, id: Int, vararg payload: IntArray): IntArray {
        val body = payload.fold(IntArray(0)) { all, part -> all + part }
        return intArrayOf(kind, id, body.size) + body
    }

    /** Hands [requests] to the owner's `asked`, as the owner does with each request stream. */
    fun ask(requests: IntArray) {
        Exact.owner!!.asked!!(requests, null)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs [onMain] while the owner thread holds still, then returns what the app handed the
     * engine meanwhile, taken on the owner thread before the owner's own deliveries reach it.
     */
    fun handed(onMain: () -> Unit): JSONArray {
        val owner = Exact.owner!!
        val go = CountDownLatch(1)
        val done = CountDownLatch(1)
        var out = "[]"
        owner.call {
            go.await(10, TimeUnit.SECONDS)
            out = owner.agentTurn(null)
            done.countDown()
        }
        try {
            onMain()
            idle()
        } finally {
            go.countDown()
        }
        check(done.await(10, TimeUnit.SECONDS))
        return JSONArray(out)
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
