/*
 * The host activity. onCreate brings the runtime up in the order Headless uses (environment, the
 * owner thread, trust, extensions, assets), builds the content (a Root holding the ExactView, the
 * Fields overlay and the Natives layer), wires the owner's callbacks to the window, then boots.
 * The lifecycle callbacks forward to the parts that keep state for them: the owner, Exact,
 * Extensions, Auth, Requests and picture in picture. Subclasses supply the app's choices: the agent
 * drive, input, native modules, pickers and video.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import android.window.SplashScreenView
import androidx.window.layout.WindowInfoTracker
import java.lang.ref.WeakReference
import org.json.JSONObject
import unnamed.ResultCallback

abstract class ExactActivity : Activity() {
    /**
     * The agent drive for this launch, or null. [callback] runs one agent request against the
     * engine and returns its reply.
     */
    open fun drive(callback: ResultCallback<String, String>): Drive? = null

    /** Whether the app takes input. */
    open val input: Boolean
        get() = false

    /** The app's native modules, by name. */
    open val modules: Map<String, NativeModule>
        get() = emptyMap()

    /** What shows the engine's pickers. */
    open val pickers: Pickers
        get() = FrameworkPickers.INSTANCE

    /** Gives the video player for a media allocation; null when the app plays no video. */
    open val video: ResultCallback<Any?, Any?>?
        get() = null

    private var owner: Owner? = null
    private lateinit var root: Root
    private lateinit var view: ExactView
    private lateinit var natives: Natives
    private var fields: Fields? = null
    private var notice: DevLoop.Notice? = null
    internal lateinit var requests: Requests
        private set
    lateinit var picture: VideoPictureInPicture
        private set
    private var hatchReader: HatchReader? = null
    /** The app's module kinds and the lifecycle their hosted views share. */
    internal lateinit var hosted: HostedModules
        private set
    private var drive: Drive? = null
    private val backs = Back(this)
    private var backCallback: OnBackInvokedCallback? = null
    private var backTaken = false
    private var entered = false
    // The window's folds, from androidx.window; their report goes into the window's insets.
    private var folds: WindowFolds? = null
    // Turns the accessibility tree on and off with the system's accessibility state.
    private val accessibilityState = AccessibilityManager.AccessibilityStateChangeListener { accessibility() }
    private val touchExploration = AccessibilityManager.TouchExplorationStateChangeListener { accessibility() }

    /** The accessibility helper of the content root. */
    val access: Access
        get() = root.access

    /** Whether a drag from another window is over the content. */
    val windowDragging: Boolean
        get() = root.dragging

    /** True between onResume and onPause. */
    var nativeResumed = false
        private set

    /** Whether a touch is down anywhere in the window. */
    internal var windowTouch = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 31) {
            StartingWindow.INSTANCE.shown()
            splashScreen.setOnExitAnimationListener(SplashExitListener())
        }
        Exact.reader = WeakReference(this)
        Exact.live = true
        Setup.environment(this, intent)
        Setup.nativeEnvironment()
        try { FilePicker.start(this) }
        catch (e: Exception) { Log.w(TAG, "file picker: startup cleanup failed", e) }
        // A launch with owner=0 runs the engine on the main thread. Otherwise one owner serves the
        // process: a live one (a headless session's, a recreated activity's) is kept, and boots
        // again below as a warm boot; an owner given up is ended.
        val extras = OwnerExtraReader(intent)
        val live = Exact.owner?.takeIf { !it.ended }
        val owner = if (extras("owner") == "0") null else live ?: Owner(true, true, 0, extras)
        if (live != null && live !== owner) live.end()
        this.owner = owner
        Exact.owner = owner
        Native.trust(this)
        Extensions.bind(this)
        // The notification channels follow res/xml/exact_channels.xml, on a thread of their own.
        Channels.INSTANCE.made(this)
        Setup.assets(this)
        // The engine measures field text through Fields.measure from here on.
        Fields.context = this
        hatchReader = HatchReader.make(this)
        hosted = HostedModules(Extensions.withViews(modules))
        hosted.lifecycle.restore(savedInstanceState?.getBundle(MODULES))

        root = Root(this)
        view = ExactView(this, owner)
        natives = Natives(this)
        val fields = Fields(this)
        this.fields = fields
        view.natives = natives
        // Drops land in the canvas's coordinates.
        root.drags.page = view
        // A module view leaving the layer ends the contact it hosted.
        natives.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {}
            override fun onChildViewRemoved(parent: View, child: View) = view.contacts.retired(child)
        })
        natives.hosted = hosted
        view.fields = fields
        fields.frame = { view.invalidate() }
        // Field and media nodes stand for real widgets: the fields' texts and the native views.
        root.access.fields = fields
        root.access.controller = { id -> natives.elements[id]?.view }
        root.access.others = { (0 until natives.childCount).map(natives::getChildAt).filter { it.visibility == View.VISIBLE } }
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        root.addView(view, FrameLayout.LayoutParams(match, match))
        root.addView(natives, FrameLayout.LayoutParams(match, match))
        root.addView(fields, FrameLayout.LayoutParams(match, match))
        // The fields paint through the canvas (op 23) and their layer draws nothing itself: it sits
        // under the canvas for the window's touches, so a touch over a field reaches Contacts first,
        // which hands it to the field (Fields.touch, under).
        fields.translationZ = -1f
        if (Setup.development) {
            // With a plan the engine connects to its dev server at boot: the badge says so.
            android.system.Os.getenv("EXACT_DEV_PLAN")?.let { notice = DevLoop.Notice(this, root, it).apply { show(1) } }
        }
        setContentView(root)

        requests = Requests(this)
        requests.view = view
        requests.surfaces = Surfaces(this)
        requests.back = TakeBackCallback(this)
        picture = VideoPictureInPicture(this)
        drive = drive(ResultCallback { request -> Exact.agent(request) })

        val tracker = WindowInfoTracker.getOrCreate(this)
        folds = WindowFolds(tracker.windowLayoutInfo(this), { tracker.getCurrentWindowLayoutInfo(this) }, FoldWindowCallback(this)) {
            windowSize(root.width, root.height, root.rootWindowInsets)
        }.also { it.start() }

        val scale = Device.scale(this)
        // Later windows come from layout and insets.
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            notice?.place(bars.top, bars.right)
            windowSize(v.width, v.height, insets)
            v.onApplyWindowInsets(insets)
        }
        root.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                windowSize(v.width, v.height, root.rootWindowInsets)
            }
        }

        // Throwaway frames warm the renderer while the engine boots; boot stops them.
        Warm.launch()
        if (owner != null) {
            owner.rates = { told -> rates(told) }
            owner.chrome = { update -> chrome(update) }
            owner.asked = RequestPerformer(requests)
            owner.displays(this)
            owner.configure(Device.read(this))
            owner.colors(Palette.INSTANCE.read(this))
            val metrics = resources.displayMetrics
            owner.window(metrics.widthPixels, metrics.heightPixels, scale, IntArray(16))
            owner.boot(metrics.widthPixels, metrics.heightPixels, scale,
                filesDir.absolutePath, noBackupFilesDir.absolutePath,
                savedInstanceState != null, Exact.hiddenAtBoot()) { done ->
                booted(done)
            }
        } else {
            Device.read(this).tell()
            Native.colors(Palette.INSTANCE.read(this))
            val metrics = resources.displayMetrics
            Native.window(metrics.widthPixels, metrics.heightPixels, scale, IntArray(16))
            val started = Native.start(metrics.widthPixels, metrics.heightPixels, scale,
                filesDir.absolutePath, noBackupFilesDir.absolutePath, savedInstanceState != null)
            if (started) Exact.hiddenAtBoot()()
            booted(started)
        }
        accessibility()
        getSystemService(AccessibilityManager::class.java)?.let {
            it.addAccessibilityStateChangeListener(accessibilityState)
            it.addTouchExplorationStateChangeListener(touchExploration)
        }
        received(intent, savedInstanceState != null)
    }

    /**
     * While accessibility is on, the root answers with its virtual nodes, the owner sends the node
     * array and the native views get projected bounds; off, the tree is dropped.
     */
    private fun accessibility() {
        val on = getSystemService(AccessibilityManager::class.java)?.isEnabled == true
        root.accessible = on
        natives.bounds.enabled = on
        val owner = owner
        if (owner != null) owner.access(on) else view.access(on)
        if (!on) root.access.clear()
    }

    /** Boot is done: on success the first frame's work runs and the drive learns content is up. */
    private fun booted(done: Boolean) {
        if (!done) {
            Log.e(TAG, "the engine did not start")
            return
        }
        view.started = true
        if (owner == null) view.pump()
        Extensions.firstFrame()
        Activations.started()
        drive?.contentReady()
    }

    /** Applies the engine's new frame rates, key/rate pairs, to the surfaces that show them. */
    private fun rates(told: IntArray) {
        for (k in 0 until told.size / 2) natives.elements[told[k * 2]]?.let { natives.frameRate(it) }
    }

    /** Hands the window's size and insets to the engine. */
    private fun windowSize(width: Int, height: Int, all: WindowInsets?) {
        if (width <= 0 || height <= 0) return
        val scale = Device.scale(this)
        val insets = windowInsets(all)
        val owner = owner
        if (owner != null) owner.window(width, height, scale, insets)
        else Native.window(width, height, scale, insets)
    }

    /**
     * The window report's 16 words: four each for the system bars, the keyboard and the display
     * cutout, as left, top, right, bottom, then the fold crossing the window as state, axis,
     * start, end (windowFold).
     */
    internal fun windowInsets(all: WindowInsets?): IntArray {
        val insets = IntArray(16)
        if (all != null) {
            val types = intArrayOf(WindowInsets.Type.systemBars(), WindowInsets.Type.ime(),
                WindowInsets.Type.displayCutout())
            for ((i, type) in types.withIndex()) {
                val inset = all.getInsets(type)
                insets[i * 4] = inset.left
                insets[i * 4 + 1] = inset.top
                insets[i * 4 + 2] = inset.right
                insets[i * 4 + 3] = inset.bottom
            }
        }
        folds?.report(foldWindow(), !isInMultiWindowMode)?.copyInto(insets, 12)
        return insets
    }

    /** Applies a chrome update: its first word holds the bar appearance flags. */
    private fun chrome(update: IntArray) {
        if (update.isEmpty()) return
        BarAppearanceKt.applyBarAppearance(window, BarAppearanceKt.barAppearance(update[0]), null)
    }

    /** Delivers what an intent carries: an activation, an auth redirect, a share, a push or a link. */
    private fun received(intent: Intent?, alreadyRunning: Boolean) {
        intent ?: return
        if (Activations.receive(this, intent)) return
        if (Auth.receive(this, intent)) return
        if (Shares.INSTANCE.isShare(intent)) {
            if (Shares.INSTANCE.arrived(intent, alreadyRunning)) {
                Shares.INSTANCE.request(this, intent)?.let { Exact.launchShare(it) }
            }
            return
        }
        val extras = PushedExtraReader(intent)
        val pushed = PushLocation.INSTANCE.of { key -> extras(key as String) }
        if (pushed != null) {
            Exact.open(pushed)
            return
        }
        if (intent.action == Intent.ACTION_VIEW) intent.dataString?.let { Exact.launch(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        received(intent, false)
    }

    override fun onStart() {
        super.onStart()
        owner?.running(true)
        Exact.hidden(false)
        Extensions.started()
        requests.foreground(true)
        hosted.lifecycle.event(ViewLifecycle.START)
    }

    override fun onStop() {
        hosted.lifecycle.event(ViewLifecycle.STOP)
        owner?.running(false)
        Exact.hidden(true)
        Extensions.stopped(isChangingConfigurations)
        Auth.stopped()
        natives.stopped()
        requests.foreground(false)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        nativeResumed = true
        Extensions.resumed()
        Auth.resumed()
        requests.resumed()
        hosted.lifecycle.event(ViewLifecycle.RESUME)
    }

    override fun onPause() {
        hosted.lifecycle.event(ViewLifecycle.PAUSE)
        nativeResumed = false
        Extensions.paused()
        requests.paused()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(MODULES, hosted.lifecycle.save())
    }

    override fun onLowMemory() {
        super.onLowMemory()
        hosted.lifecycle.event(ViewLifecycle.LOW_MEMORY)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        if (nativeResumed) picture.pageReady()
        // The window's first focus is its entry, which the drive hears once.
        if (!entered) {
            entered = true
            drive?.windowEntered()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Auth.result(this, requestCode, resultCode, data)) return
        Extensions.activityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Extensions.permissionsResult(requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The device facts change with the configuration; the view sends the palette itself.
        val owner = owner
        if (owner != null) owner.configure(Device.read(this)) else Device.read(this).tell()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        picture.modeChanged(isInPictureInPictureMode)
    }

    override fun onDestroy() {
        folds?.stop()
        folds = null
        takeBack(false)
        // The window is gone: the engine's requests are served detached from here on, unless a
        // newer activity has taken the owner.
        if (Exact.reader?.get() === this) owner?.asked = null
        getSystemService(AccessibilityManager::class.java)?.let {
            it.removeAccessibilityStateChangeListener(accessibilityState)
            it.removeTouchExplorationStateChangeListener(touchExploration)
        }
        requests.destroy()
        picture.destroy()
        natives.dropModules()
        hatchReader?.activity = null
        hatchReader = null
        if (Exact.reader?.get() === this) Exact.reader = null
        super.onDestroy()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                windowTouch = true
                root.access.touched()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> windowTouch = false
        }
        // A drag out starts only while the finger held for it is down: it sees every touch first.
        DragOut.touched(event)
        return super.dispatchTouchEvent(event)
    }

    /** Reports a back gesture's progress: phase 0 starts, 1 moves, 2 cancels. */
    fun backProgress(kind: Int, id: Int, phase: Int, progress: Float, edge: Int) {
        Exact.backProgress(kind, id, phase, progress, edge)
    }

    /** The engine's own back; when the engine has nowhere to go back to, the app is left. */
    fun back() {
        if (commitBack(0, 0) < 0) leave()
    }

    /** Commits a back on the layer [kind]/[id]; a negative result asks for a new dispatch. */
    fun commitBack(kind: Int, id: Int): Int = Exact.back(kind, id)

    /** Leaves the app as the system back would. */
    fun leave() {
        if (isTaskRoot) moveTaskToBack(true) else finish()
    }

    /**
     * Without android:enableOnBackInvokedCallback (which Debian's aapt can't compile) and before
     * API 33, Android hands the system back here: while the engine has taken back, it gets it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backTaken) back() else super.onBackPressed()
    }

    /** Whether the engine takes back presses: while it does, back reaches it first. */
    fun takeBack(on: Boolean) {
        backTaken = on
        if (Build.VERSION.SDK_INT < 33) return
        val registered = backCallback
        if (on && registered == null) {
            val callback: OnBackInvokedCallback = if (Build.VERSION.SDK_INT >= 34)
                PredictiveBackCallback(BackTargetCallback(backs), { Back.alwaysTrue() }, this)
            else BackTargetCallback(backs).invoke()
            backCallback = callback
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        } else if (!on && registered != null) {
            backCallback = null
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(registered)
        }
    }

    /** The window's current placement. */
    fun foldWindow(): FoldWindow {
        val bounds = Rect(windowManager.currentWindowMetrics.bounds)
        val display = display
        return FoldWindow(bounds, display?.displayId ?: 0, display?.rotation ?: 0)
    }

    /** The sound output's state for agent replies. */
    fun soundState(): JSONObject? = requests.soundState()

    /** The app's hatches; with [create], made when there are none yet. */
    fun hatches(create: Boolean = false): HatchReader? {
        hatchReader?.let { return it }
        if (!create) return null
        // Without the app's own hatches, timers and the like still need a reader.
        return (HatchReader.make(this) ?: HatchReader(this, HatchesImpl())).also { hatchReader = it }
    }

    /** While [on], a shown surface covers the canvas: its fields take no focus. */
    internal fun covered(on: Boolean) {
        fields?.covered(on)
    }

    /** The text field the activity hosts for [node]. */
    fun hostedField(node: Int): View? = fields?.text(node)

    /** The app's assets moved: the content is drawn again from them. */
    fun assetsMoved() {
        view.invalidate()
    }

    /** Floats the video of [allocation] in picture in picture. */
    internal fun floatPicture(allocation: MediaAllocation) {
        val player = video?.invoke(allocation) as? VideoPlayer
        if (player == null) {
            allocation.tell("pictureinpictureerror", "the video player is unavailable", "")
            return
        }
        val hint = Rect()
        view.getGlobalVisibleRect(hint)
        picture.start(allocation, player, hint)
    }

    /** The picture of [allocation] was left without the page asking: the page is shown again. */
    internal fun leftPicture(allocation: MediaAllocation) {
        if (nativeResumed) Exact.hidden(false)
    }

    /** Hands out the engine's back as the target of a back gesture. */
    class Back(private val activity: ExactActivity) {
        fun target(): OnBackInvokedCallback = OnBackInvokedCallback { activity.back() }

        companion object {
            @JvmStatic
            fun alwaysTrue(): Boolean = true
        }
    }

    /** The platform splash screen. */
    class Splash {
        companion object {
            /** The splash has gone: queued present reports are released and its view removed. */
            @JvmStatic
            fun removeSplash(view: SplashScreenView) {
                StartingWindow.INSTANCE.removed()
                view.remove()
            }
        }
    }

    private companion object {
        const val TAG = "exact"
        // The saved state of the hosted module views.
        const val MODULES = "exact.modules"
    }
}
