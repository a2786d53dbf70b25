/*
 * Shows the engine's secondary surfaces in windows of their own: menus in a MenuWindow popup,
 * alerts and windows in edge-to-edge dialogs. A SURFACE request (`told`) shows, moves or hides one
 * surface; each shown surface gets a Pane the engine draws into, a ModuleOwners for what it hosts,
 * and back callbacks on its window (connectBack). A surface the platform closes on its own is
 * reported to the engine as dismissed.
 */
package dev.exact.canvas

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.BackEventCompat

/**
 * The activity's shown surfaces, keyed by surface id.
 *
 * A SURFACE payload is: surface id, kind, then the viewport's left, top, right and bottom in window
 * pixels, then the corner a menu grows from (0 top-start, 1 top-end, 2 bottom-start,
 * 3 bottom-end). Kind [HIDDEN] hides the surface and needs nothing after it.
 */
internal class Surfaces(private val activity: ExactActivity) {

    /** One surface on screen, in its window. */
    class Shown internal constructor(val id: Int, val kind: Int, val pane: Pane, internal val owners: ModuleOwners) {
        internal var dialog: Dialog? = null
        internal var menu: MenuWindow? = null
        internal var back: OnBackInvokedCallback? = null
        internal var dispatcher: OnBackInvokedDispatcher? = null
        // Set once the surface is being taken down, so its window's dismissal is not reported back.
        internal var closing = false

        val showing: Boolean get() = dialog?.isShowing ?: menu?.isShowing ?: false

        internal fun close() {
            closing = true
            dialog?.dismiss()
            menu?.close()
        }
    }

    private val shown = LinkedHashMap<Int, Shown>()

    // The activity's lifecycle as ModuleOwners.move takes it: 1 created, 2 started, 3 resumed.
    private var state = 1

    init {
        // What the surfaces host follows the activity, and goes with it.
        activity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) = moved(2)
            override fun onActivityResumed(activity: Activity) = moved(3)
            override fun onActivityPaused(activity: Activity) = moved(2)
            override fun onActivityStopped(activity: Activity) = moved(1)
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                for (surface in shown.values.toList()) {
                    surface.closing = true
                    hide(surface)
                }
            }
        })
    }

    private fun moved(value: Int) {
        state = value
        for (surface in shown.values) surface.owners.move(value)
    }

    /** Shows, moves or hides the surface a SURFACE request names. */
    fun told(ints: IntArray, index: Int) {
        val id = ints[index]
        val kind = ints[index + 1]
        val current = shown[id]
        if (kind == HIDDEN) {
            current?.let(::hide)
            return
        }
        val viewport = Rect(ints[index + 2], ints[index + 3], ints[index + 4], ints[index + 5])
        val corner = ints[index + 6]
        // The same kind moves in place; another kind is a new window.
        if (current != null && current.kind == kind) {
            move(current, viewport)
            return
        }
        current?.let(::hide)
        show(id, kind, viewport, corner)
    }

    private fun show(id: Int, kind: Int, viewport: Rect, corner: Int) {
        val pane = Pane(activity, id, viewport)
        val owners = ModuleOwners(pane, null, null, LeaveCallback(activity), CommitBackCallback(activity), BackProgressCallback(activity))
        val surface = Shown(id, kind, pane, owners)
        shown[id] = surface
        if (kind == MENU) {
            val menu = MenuWindow(activity, pane)
            menu.contentView = pane
            menu.width = viewport.width()
            menu.height = viewport.height()
            menu.isFocusable = true
            menu.isOutsideTouchable = true
            menu.animationStyle = when (corner) {
                1 -> R.style.ExactMenu_TopEnd
                2 -> R.style.ExactMenu_BottomStart
                3 -> R.style.ExactMenu_BottomEnd
                else -> R.style.ExactMenu_TopStart
            }
            menu.setOnDismissListener { dismissed(surface) }
            surface.menu = menu
            menu.showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.LEFT, viewport.left, viewport.top)
        } else {
            // Alerts and windows fill the activity's window edge to edge, the pane at its viewport.
            val dialog = Dialog(activity, if (kind == ALERT) R.style.ExactAlert else R.style.ExactTranslucent)
            dialog.setCancelable(false)
            val frame = FrameLayout(activity)
            frame.addView(pane, place(viewport))
            dialog.setContentView(frame)
            dialog.window?.let { window ->
                BarAppearanceKt.prepareDialogBarWindow(window)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The dialog's bars look like the activity's.
                val appearance = activity.window.insetsController?.systemBarsAppearance ?: 0
                BarAppearanceKt.applyBarAppearance(window, BarAppearance(appearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0, appearance and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS != 0, false), null)
            }
            // Without back callbacks (see connectBack) the back key reaches the pane's legacy back.
            dialog.setOnKeyListener { _, code, event ->
                val back = surface.pane.legacyBack
                if (code != KeyEvent.KEYCODE_BACK || back == null) return@setOnKeyListener false
                if (event.action == KeyEvent.ACTION_UP) back.invoke()
                true
            }
            dialog.setOnDismissListener { dismissed(surface) }
            surface.dialog = dialog
            dialog.show()
        }
        inset(surface)
        owners.move(state)
        owners.subscribe()
        connectBack(owners, surface)
        activity.covered(true)
    }

    private fun place(viewport: Rect) =
        FrameLayout.LayoutParams(viewport.width(), viewport.height()).also {
            it.leftMargin = viewport.left
            it.topMargin = viewport.top
        }

    private fun move(surface: Shown, viewport: Rect) {
        surface.pane.viewport.set(viewport)
        surface.menu?.update(viewport.left, viewport.top, viewport.width(), viewport.height())
        if (surface.dialog != null) surface.pane.layoutParams = place(viewport)
        inset(surface)
    }

    // The pane sees the activity window's insets, reduced to its viewport.
    private fun inset(surface: Shown) {
        val decor = activity.window.decorView
        surface.pane.inset(decor.rootWindowInsets, decor.width, decor.height)
    }

    private fun hide(surface: Shown) {
        if (shown[surface.id] === surface) shown.remove(surface.id)
        DeferredDispatch(surface, this, 2.toByte()).invoke()
        surface.owners.unsubscribe()
        // The surface still showing on top takes back handling again.
        shown.values.lastOrNull()?.owners?.subscribe()
        surface.owners.destroy(false)
        surface.close()
        activity.covered(shown.isNotEmpty())
    }

    // The platform closed the window: the engine hears the surface was dismissed.
    private fun dismissed(surface: Shown) {
        if (surface.closing) return
        hide(surface)
        Exact.surface(surface.id, DISMISSED, 0f, 0f)
    }

    /**
     * Back on the surface's window. API 34 and up get predictive back: while the engine keeps the
     * surface as a window layer, the gesture goes to the surface's own back dispatcher, otherwise
     * to the activity. API 33 gets a plain callback. Where Android ignores these callbacks (before
     * API 33, or without android:enableOnBackInvokedCallback, which Debian's aapt can't compile),
     * back comes the legacy way, to the pane's legacy back.
     */
    private fun connectBack(owners: ModuleOwners, surface: Shown) {
        val invoked = SurfaceDispatch(owners, surface, this)
        surface.pane.legacyBack = invoked
        val dispatcher = if (Build.VERSION.SDK_INT < 33) null
            else surface.dialog?.onBackInvokedDispatcher ?: surface.pane.findOnBackInvokedDispatcher()
        if (dispatcher == null) return
        val callback = if (Build.VERSION.SDK_INT >= 34) {
            val live = SurfaceDispatch(this, surface, owners, 1.toByte())
            val windowed = SurfaceDispatch(this, surface, owners, 2.toByte())
            val layers = owners.onBackPressedDispatcher
            val forward = object : OnBackAnimationCallback {
                override fun onBackStarted(event: BackEvent) = layers.dispatchOnBackStarted(BackEventCompat(event))
                override fun onBackProgressed(event: BackEvent) = layers.dispatchOnBackProgressed(BackEventCompat(event))
                override fun onBackCancelled() = layers.dispatchOnBackCancelled()
                override fun onBackInvoked() { invoked.invoke() }
            }
            PredictiveBackCallback({ if (windowed.invoke() == true) forward else null }, { live.invoke() == true }, activity)
        } else {
            OnBackInvokedCallback { invoked.invoke() }
        }
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        surface.back = callback
        surface.dispatcher = dispatcher
    }

    companion object {
        const val HIDDEN = 0
        const val MENU = 3
        const val ALERT = 4
        const val WINDOW = 5

        // The surface actions the host reports through Exact.surface.
        const val PRESS = 0
        const val MOVE = 1
        const val DISMISSED = 2
        const val RELEASE = 3
        const val CANCEL = 4
        const val BACK = 8

        /**
         * A back on a live surface: its own back dispatcher takes it while the engine keeps the
         * surface as a window layer; otherwise the engine hears a back on the surface.
         */
        @JvmStatic
        fun backInvoked(owners: ModuleOwners, surface: Shown, surfaces: Surfaces): Any {
            if (!isLiveWindow(owners, surface, surfaces)) return Unit
            if (owners.hasWindow(surface.id)) owners.receiveBack()
            else Exact.surface(surface.id, BACK, 0f, 0f)
            return Unit
        }

        /** Whether [surface] is still the one shown under its id, and its window is up. */
        @JvmStatic
        fun isLiveWindow(owners: ModuleOwners, surface: Shown, surfaces: Surfaces): Boolean =
            surfaces.shown[surface.id] === surface && surface.showing

        /** Whether [surface] is live and the engine keeps it as a window layer. */
        @JvmStatic
        fun isCurrentWindowed(owners: ModuleOwners, surface: Shown, surfaces: Surfaces): Boolean =
            isLiveWindow(owners, surface, surfaces) && owners.hasWindow(surface.id)

        /** Takes the surface's back callbacks off its window. */
        @JvmStatic
        fun releaseBack(surface: Shown, surfaces: Surfaces): Any {
            val callback = surface.back
            if (callback != null) surface.dispatcher?.unregisterOnBackInvokedCallback(callback)
            surface.back = null
            surface.dispatcher = null
            surface.pane.legacyBack = null
            return Unit
        }
    }
}
