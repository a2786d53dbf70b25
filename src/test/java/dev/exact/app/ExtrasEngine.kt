package dev.exact.app

import android.os.Looper
import dev.exact.canvas.Exact
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * The engine's side for the picker, share and claim tests: request records (made with Records)
 * handed in as the owner hands them to the main thread, and what the app hands
 * back to the engine, taken on the owner thread as an agent turn takes it.
 */
internal object ExtrasEngine {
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
