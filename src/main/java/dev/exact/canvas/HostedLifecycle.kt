/*
 * Tracks hosted views and forwards the host's lifecycle events to each view's NativeModule. START
 * and RESUME are replayed to views that are made or painted after the host reached those states.
 * Saved state is a Bundle of per-key bundles: made() hands a view its stored bundle on CREATE and
 * then drops it, save() lays fresh state from keyed views over what is still stored, and restore()
 * replaces the store. Views marked by awaitPaint() get no START, RESUME, PAUSE or STOP until
 * painted() releases them.
 */
package dev.exact.canvas

import android.os.Bundle
import android.view.View

class HostedLifecycle {
    // A view awaiting its first paint gets no start/resume/pause/stop callbacks until painted().
    data class Entry(var key: String?, val module: NativeModule, var awaitingPaint: Boolean = false)

    /**
     * Insertion order, so events reach views in the order they were first made.
     */
    private val views = LinkedHashMap<View, Entry>()
    private var saved = Bundle()
    private var resumed = false
    private var started = false

    /**
     * True while a bundle is still stored for the key, that is, until a view made with that key
     * consumes it.
     */
    fun awaiting(key: String): Boolean = saved.containsKey(key)

    fun awaitPaint(view: View) {
        views[view]?.awaitingPaint = true
    }

    /**
     * Undoes the host state in reverse order: PAUSE if resumed, then STOP if started, then
     * DESTROY. A view still awaiting paint never received START or RESUME, so it gets only
     * DESTROY.
     */
    fun destroyed(view: View) {
        val entry = views.remove(view) ?: return
        if (resumed && !entry.awaitingPaint) entry.module.lifecycle(view, ViewLifecycle.PAUSE)
        if (started && !entry.awaitingPaint) entry.module.lifecycle(view, ViewLifecycle.STOP)
        entry.module.lifecycle(view, ViewLifecycle.DESTROY)
    }

    fun event(lifecycle: ViewLifecycle) {
        when (lifecycle) {
            ViewLifecycle.START -> { if (started) return; started = true }
            ViewLifecycle.RESUME -> { if (resumed) return; resumed = true }
            ViewLifecycle.PAUSE -> { if (!resumed) return; resumed = false }
            // STOP first pauses everything through the recursive call, so a resumed host sends
            // PAUSE before STOP. The early returns drop duplicate events.
            ViewLifecycle.STOP -> { if (!started) return; event(ViewLifecycle.PAUSE); started = false }
            else -> {}
        }
        // Iterates a copy, so a module callback that makes or destroys views cannot disturb the
        // loop.
        for ((view, entry) in views.toMap()) {
            if (!entry.awaitingPaint || lifecycle == ViewLifecycle.LOW_MEMORY) {
                entry.module.lifecycle(view, lifecycle)
            }
        }
    }

    fun forget(key: String) {
        saved.remove(key)
    }

    /**
     * A repeat call for a known view only rebinds its key and releases it from awaiting paint. The
     * module argument is then ignored.
     */
    fun made(view: View, key: String, module: NativeModule) {
        val existing = views[view]
        if (existing != null) {
            existing.key = key
            painted(view)
            return
        }
        views[view] = Entry(key, module)
        // The stored bundle, or null, is passed once and then removed, so a later view made with
        // the same key starts without it.
        module.lifecycle(view, ViewLifecycle.CREATE, saved.getBundle(key))
        saved.remove(key)
        if (started) module.lifecycle(view, ViewLifecycle.START)
        if (resumed) module.lifecycle(view, ViewLifecycle.RESUME)
    }

    fun painted(view: View) {
        val entry = views[view] ?: return
        if (!entry.awaitingPaint) return
        entry.awaitingPaint = false
        if (started) entry.module.lifecycle(view, ViewLifecycle.START)
        if (resumed) entry.module.lifecycle(view, ViewLifecycle.RESUME)
    }

    fun restore(bundle: Bundle?) {
        saved = if (bundle != null) Bundle(bundle) else Bundle()
    }

    /**
     * Starts from a copy of the store so unclaimed keys survive. A live view's fresh state
     * replaces any stored bundle under the same key, and unbound views are skipped.
     */
    fun save(): Bundle {
        val out = Bundle(saved)
        for ((view, entry) in views) {
            val key = entry.key ?: continue
            val state = Bundle()
            entry.module.lifecycle(view, ViewLifecycle.SAVE_INSTANCE_STATE, state)
            out.putBundle(key, state)
        }
        return out
    }

    /**
     * Only for a view that has not been painted yet: its state is moved into the store and the key
     * is returned so a later made() with that key can restore it. It returns null for an unknown,
     * painted or unbound view.
     */
    fun saveBeforeFirstPlacement(view: View): String? {
        val entry = views[view] ?: return null
        if (!entry.awaitingPaint) return null
        val key = entry.key ?: return null
        val state = Bundle()
        entry.module.lifecycle(view, ViewLifecycle.SAVE_INSTANCE_STATE, state)
        saved.putBundle(key, state)
        return key
    }

    /**
     * The view still gets lifecycle events but is left out of save().
     */
    fun unbind(view: View) {
        views[view]?.key = null
    }
}
