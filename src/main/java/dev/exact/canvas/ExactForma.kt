/*
 * Caches named color, length and number values for one view, fetched as JSON from a native
 * function keyed by the view's place, an integer obtained from the nearest Natives ancestor. A
 * getter returns the cached value when the place still matches and the name was fetched; otherwise
 * it registers the name and calls ask, which requests every registered name and stores the reply
 * through take. check reloads when the native inputs stamp changes, and placed reloads when the
 * place changes; both then invalidate the view and run listeners. All mutable state is guarded by
 * lock, and native calls run outside it.
 */
package dev.exact.canvas

import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native function takes a JSON request string and returns a JSON reply string.
 */
class ExactForma(private val view: View, private val native: (String) -> String) {
    private val lock = Any()
    /**
     * Place the cached maps belong to; -1 until the first fetch, which makes check and placed
     * return early.
     */
    private var id = -1
    /**
     * Registered names only grow, so every later reload fetches each name ever read.
     */
    private val names = linkedSetOf<String>()
    private var colors = emptyMap<String, Int?>()
    private val lengthNames = linkedSetOf<String>()
    private val numberNames = linkedSetOf<String>()
    private var lengths = emptyMap<String, Float?>()
    private var numbers = emptyMap<String, Double?>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Stamp from the last reply; null before any fetch or after an error reply, which makes
     * observe fetch.
     */
    private var inputs: String? = null

    constructor(view: View) : this(view, { Native.forma(it) })

    // Reloads all values when the native side reports a different inputs stamp.
    internal fun check() {
        // Snapshot place and stamp under the lock so the native calls below run without holding
        // it.
        val view = synchronized(lock) {
            val current = id
            if (current < 0) return
            current to inputs
        }
        try {
            // A request without the read flag only asks for the stamp; an empty or unchanged stamp
            // leaves values alone.
            val stamp = JSONObject(native(request(view.first, emptyList()))).optString("inputs")
            if (stamp.isEmpty() || stamp == view.second) return
            val wanted = synchronized(lock) { names.toList() }
            take(view.first, wanted, JSONObject(native(request(view.first, wanted, true))))
        } catch (_: UnsatisfiedLinkError) {
            return
        }
        // Posted so invalidation and listeners run on Formas.main rather than the checking thread.
        Formas.INSTANCE.main.post { notifyChanged(this) }
    }

    @JvmOverloads
    fun color(name: String, fallback: Int = 0): Int {
        val current = place()
        val result = synchronized(lock) {
            // Miss when the place changed or the name was never fetched; the name is registered
            // before ask so the request includes it.
            if (current != id || !colors.containsKey(name)) {
                names.add(name)
                null
            } else {
                colors[name] ?: fallback
            }
        }
        if (result != null) return result
        // A name absent from the reply is cached as null, so color("x", 5) then returns 5 without
        // refetching.
        ask(current)
        return synchronized(lock) { colors[name] ?: fallback }
    }

    /**
     * Same cache-then-fetch path as color, using lengthNames; JSON doubles are narrowed to Float.
     */
    @JvmOverloads
    fun length(name: String, fallback: Float = 0f): Float {
        val current = place()
        val result = synchronized(lock) {
            if (current != id || !lengths.containsKey(name)) {
                lengthNames.add(name)
                null
            } else {
                lengths[name] ?: fallback
            }
        }
        if (result != null) return result
        ask(current)
        return synchronized(lock) { lengths[name] ?: fallback }
    }

    @JvmOverloads
    fun number(name: String, fallback: Double = 0.0): Double {
        val current = place()
        val result = synchronized(lock) {
            if (current != id || !numbers.containsKey(name)) {
                numberNames.add(name)
                null
            } else {
                numbers[name] ?: fallback
            }
        }
        if (result != null) return result
        ask(current)
        return synchronized(lock) { numbers[name] ?: fallback }
    }

    /**
     * The first fetch runs on the calling thread and notifies no one; closing the handle removes
     * the listener.
     */
    fun observe(listener: () -> Unit): AutoCloseable {
        listeners.add(listener)
        val known = synchronized(lock) { inputs != null }
        if (!known) ask(place())
        return AutoCloseable { listeners.remove(listener) }
    }

    internal fun placed() {
        val current = place()
        // Does nothing before the first fetch or when the place is unchanged.
        val unchanged = synchronized(lock) { id < 0 || id == current }
        if (unchanged) return
        ask(current)
        notifyChanged()
    }

    private fun ask(current: Int) {
        Formas.INSTANCE.watch(this)
        val wanted = synchronized(lock) { names.toList() }
        take(current, wanted, JSONObject(Exact.forma(request(current, wanted, true))))
    }

    /**
     * Colors are read for the pre-request snapshot; lengths and numbers for the names registered
     * now, so later additions map to null, as missing or JSON-null keys do.
     */
    private fun take(current: Int, wanted: List<String>, json: JSONObject) {
        val colorValues = json.optJSONObject("colors")
        val nextColors = wanted.associateWith {
            if (colorValues != null && !colorValues.isNull(it)) colorValues.getInt(it) else null
        }
        val lengthValues = json.optJSONObject("lengths")
        val numberValues = json.optJSONObject("numbers")
        val nextLengths = mutableMapOf<String, Float?>()
        val nextNumbers = mutableMapOf<String, Double?>()
        synchronized(lock) {
            lengthNames.forEach {
                nextLengths[it] =
                    if (lengthValues != null && !lengthValues.isNull(it)) lengthValues.getDouble(it).toFloat() else null
            }
            numberNames.forEach {
                nextNumbers[it] =
                    if (numberValues != null && !numberValues.isNull(it)) numberValues.getDouble(it) else null
            }
        }
        // Place, maps and stamp are published in one locked block, so readers never see a mix.
        synchronized(lock) {
            id = current
            colors = nextColors
            lengths = nextLengths
            numbers = nextNumbers
            inputs = if (json.has("error")) null else json.optString("inputs")
        }
    }

    private fun notifyChanged() {
        notifyChanged(this)
    }

    // Asks the nearest Natives ancestor for the place of this view.
    private fun place(): Int {
        // The first Natives parent decides the place; a null from it, or no such ancestor, gives
        // 0.
        var node = view as? View
        while (node != null) {
            val parent = node.parent
            if (parent is Natives) return parent.place(view) ?: 0
            node = parent as? View
        }
        return 0
    }

    /**
     * For example {"view":3,"names":["a"]}; with read set it also adds arrays of registered length
     * and number names.
     */
    private fun request(current: Int, wanted: List<String>, read: Boolean = false) =
        JSONObject()
            .put("view", current)
            .put("names", JSONArray(wanted))
            .apply {
                if (read) synchronized(lock) {
                    put("lengths", JSONArray(lengthNames.toList())).put("numbers", JSONArray(numberNames.toList()))
                }
            }.toString()

    companion object {
        @JvmStatic
        private fun notifyChanged(forma: ExactForma) {
            forma.view.invalidate()
            forma.listeners.forEach { it() }
        }
    }
}
