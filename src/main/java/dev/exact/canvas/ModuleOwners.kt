/*
 * Gives a hosted view its own lifecycle, saved state, view-model store and back dispatcher by
 * registering itself in the view-tree tags. The host drives the lifecycle through move, save and
 * destroy. Back handling mirrors the host's layer stack: BackHandoff hands arrays to update, which
 * adds, enables, disables or retires one callback per open layer plus a route callback. Presses
 * and gestures are reported back through commit and progress.
 */
package dev.exact.canvas

import android.os.Bundle
import android.view.View
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import com.wondertodo.app.R

internal class ModuleOwners(
    view: View,
    state: Bundle?,
    store: Any?,
    back: () -> Unit,
    private val commit: (Int, Int) -> Int,
    private val progress: (Int, Int, Int, Float, Int) -> Unit,
) : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner, OnBackPressedDispatcherOwner {
    private val registry = LifecycleRegistry(this)
    /**
     * This relies on registry being declared above it, because performAttach reads lifecycle,
     * which must already exist in the INITIALIZED state.
     */
    private val saved = SavedStateRegistryController.create(this).apply {
        performAttach()
        performRestore(state)
    }
    /**
     * A retained store passed as Any is reused; any other value yields a fresh ViewModelStore.
     */
    override val viewModelStore: ViewModelStore = store as? ViewModelStore ?: ViewModelStore()

    inner class Back(val kind: Int, val id: Int, enabled: Boolean) : OnBackPressedCallback(enabled) {
        var retired = false

        override fun handleOnBackStarted(backEvent: BackEventCompat) {
            // Only kinds up to SHEET (2) report gesture progress: phase 0 is start, 1 is progress
            // and 2 is cancel.
            if (kind <= SHEET) progress(kind, id, 0, backEvent.progress, backEvent.swipeEdge)
        }

        override fun handleOnBackProgressed(backEvent: BackEventCompat) {
            if (kind <= SHEET) progress(kind, id, 1, backEvent.progress, backEvent.swipeEdge)
        }

        override fun handleOnBackPressed() {
            // A negative result from commit dispatches the press again through retryPress, so
            // whichever callbacks are enabled by then can handle it.
            if (commit(kind, id) < 0) retryPress()
        }

        override fun handleOnBackCancelled() {
            // Retired callbacks skip the cancel report because their layer is no longer open.
            if (!retired && kind <= SHEET) progress(kind, id, 2, 0f, 0)
        }
    }

    override val onBackPressedDispatcher = OnBackPressedDispatcher(Runnable(back))
    /**
     * The route callback is added first, so every layer callback added later takes precedence over
     * it in the dispatcher.
     */
    private val route = Back(1, 1, false).also { onBackPressedDispatcher.addCallback(it) }
    private val layers = mutableMapOf<Pair<Int, Int>, Back>()

    private val handoff = BackHandoff(::update)
    private var retry = false
    private var retrying = false
    private var subscribed = false

    override val lifecycle: Lifecycle get() = registry

    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    init {
        view.setTag(R.id.view_tree_lifecycle_owner, this)
        view.setTag(R.id.view_tree_saved_state_registry_owner, this)
        view.setTag(R.id.view_tree_view_model_store_owner, this)
        view.setTag(R.id.view_tree_on_back_pressed_dispatcher_owner, this)
    }

    fun move(value: Int) {
        registry.currentState = when (value) {
            2 -> Lifecycle.State.STARTED
            3 -> Lifecycle.State.RESUMED
            else -> Lifecycle.State.CREATED
        }
    }

    fun save(): Bundle {
        registry.currentState = Lifecycle.State.CREATED
        return Bundle().also(saved::performSave)
    }

    fun destroy(retainStore: Boolean) {
        registry.currentState = Lifecycle.State.DESTROYED
        if (!retainStore) viewModelStore.clear()
    }

    fun receiveBack() {
        // Flushing the handoff first lets any pending update reach the callbacks before the press
        // is dispatched.
        handoff.flush()
        onBackPressedDispatcher.onBackPressed()
    }

    fun hasWindow(id: Int): Boolean = layers.containsKey(5 to id)

    private fun retryPress() {
        // A nested call from inside onBackPressed only sets retry, so the outer loop dispatches
        // again instead of recursing; two nested negative commits give two more passes.
        retry = true
        if (retrying) return
        retrying = true
        try {
            do {
                retry = false
                onBackPressedDispatcher.onBackPressed()
            } while (retry)
        } finally {
            retrying = false
        }
    }

    // value: [route enabled flag, top kind, top id, then (kind, id) pairs of the open layers]
    private fun update(value: IntArray) {
        // For example, [1, 2, 7, 1, 1, 2, 7] enables the route, keeps (1, 1) present but disabled,
        // and makes (2, 7) the active layer.
        val routeEnabled = value[0] != 0
        val topKind = value[1]
        val visible = LinkedHashMap<Pair<Int, Int>, Boolean>()
        for (index in 3 until value.size step 2) {
            val kind = value[index]
            val id = value[index + 1]
            visible[kind to id] = topKind == kind && value[2] == id
        }
        // The route is enabled before the layer pass and disabled only after it, so it is never
        // briefly switched off while the stack changes.
        if (routeEnabled) route.isEnabled = true
        for ((key, active) in visible) {
            val back = layers.getOrPut(key) {
                // A new callback starts enabled only when its layer is on top.
                Back(key.first, key.second, active).also { onBackPressedDispatcher.addCallback(it) }
            }
            if (active) back.isEnabled = true
        }
        layers.entries.removeAll { (key, back) ->
            when (visible[key]) {
                null -> {
                    // retired is set before remove, so a cancel that arrives afterwards reports
                    // nothing.
                    back.retired = true
                    back.remove()
                    true
                }
                false -> {
                    back.isEnabled = false
                    false
                }
                true -> false
            }
        }
        if (!routeEnabled) route.isEnabled = false
    }

    fun subscribe() {
        if (subscribed && Exact.backHandoff === handoff) return
        Exact.backHandoff = handoff
        // subscribed stores the result of hostedBack, so a false result lets a later subscribe try
        // again.
        subscribed = Exact.hostedBack(true)
    }

    fun unsubscribe() {
        // Only the instance whose handoff is currently installed can tear down hosted back
        // handling.
        if (Exact.backHandoff !== handoff) return
        Exact.hostedBack(false)
        Exact.backHandoff = null
        subscribed = false
    }

    companion object {
        private const val SHEET = 2

        /**
         * Clears a retained store handed back as Any and ignores other values.
         */
        fun clear(value: Any) {
            (value as? ViewModelStore)?.clear()
        }
    }
}
