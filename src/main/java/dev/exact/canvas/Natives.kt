/*
 * The layer of native views the engine places over the canvas: iframe WebViews, canvas
 * presentation surfaces and module views. Each placed thing is an Element keyed by the engine's
 * element id; its view is a child of this layer. Frame WebViews come from a small pool, get one
 * FrameClient for their whole life (its listeners can be added only once per WebView), and are
 * cleaned before they are lent again. Partitioned frames get a FrameBrowser that turns their
 * navigations into engine events; a refused partition gets a refusal record instead of a load.
 * Frames are drawn through a FrameWindow so that they follow the canvas transform that
 * PaintedOrigins reports for their painted node.
 */
package dev.exact.canvas

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RenderNode
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.nio.IntBuffer
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Callback
import unnamed.ResultCallback

/** The layer of engine-placed native views. */
class Natives(context: Context) : FrameLayout(context) {

    /** One engine-placed native element and the view that shows it. */
    class Element(
        val id: Int,
        var slot: Int,
        var generation: Int,
        var session: Long,
    ) {
        /** The view that shows this element, or null while it has none. */
        var view: View? = null

        /** True while the element is kept but not shown (its view is off screen). */
        var parked = false

        /** Bumped whenever the element is bound to a new view or new props. */
        var eventBinding = 0

        /** The props JSON the engine last asked for; may be empty. */
        var wanted = ""

        /** The partition named by the props, when the frame is partitioned. */
        var partition: String? = null

        /** (error, message) when the partition was refused. */
        var refusedFor: kotlin.Pair<String, String>? = null

        /** The browser of a partitioned frame. */
        internal var browser: FrameBrowser? = null

        internal var client: FrameClient? = null

        /** Keeps a frame placed under the canvas transform. */
        val placement = FrameWindow()

        /** The frame id the page is automated under. */
        var frameId: CompletableFuture<String> = CompletableFuture.completedFuture(id.toString())

        /** The source the frame last loaded. */
        var src = ""

        val presentation = CanvasPresentation()
        var surface: Surface? = null
        var window = 0L
        var dirty = false
        val redraws: MutableList<Runnable> = ArrayList()

        /** The module kind that made [view], for a module element. */
        internal var module: NativeModule? = null

        /** The sizing of a module element's view. */
        internal var sizing: NativeViewSizing? = null

        /** The binding a module element's events and sizes are sent under. */
        internal var binding: ModuleBinding? = null
    }

    /** Frame WebViews parked for reuse. */
    val webPool = ArrayList<WebView>()

    /** The element each shown WebView stands for. */
    val byView = HashMap<WebView, Element>()

    /** Live elements by engine id. */
    val elements = HashMap<Int, Element>()

    internal val frames: FrameHost = NativesFrameHost(this, context)

    /**
     * Accessibility bounds of the frames, which are drawn through their contents nodes; on while
     * accessibility is.
     */
    internal val bounds = NativeBounds(this, { view -> frameOf(view)?.parked == true }, { view -> frameOf(view)?.placement?.contents })

    private fun frameOf(view: View): Element? = (view as? WebView)?.let { byView[it] }

    /** True while a child view keeps the current touch. */
    var keeps = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private var polling = false
    private var flushing = false

    val assets: File
        get() = AssetRoot.INSTANCE.of(context)

    init {
        clipChildren = false
        FrameAutomations.INSTANCE.`getReaders$canvas`().add(this)
    }

    /** Set once the first frame came, when partition support was checked and logged. */
    private var planned = false

    // ---- engine side: frames -----------------------------------------------------------------

    /**
     * Shows (or updates) the iframe element [id] with [props] (JSON: src, partition, commands).
     * A new binding gets a fresh event binding so earlier reports are dropped.
     */
    fun frame(id: Int, slot: Int, generation: Int, session: Long, props: String) {
        val json = JSONObject(props.ifEmpty { "{}" })
        if (!planned) {
            planned = true
            Partitions.keeps()
        }
        var element = elements[id]
        // A new binding of the id, or a partition change (a WebView takes its profile only before
        // its first load), replaces the element and its WebView; the new frame's automation takes
        // over the old one's channels and preloads.
        var previous: FrameAutomation? = null
        if (element != null && (element.generation != generation || element.session != session ||
                element.partition != FrameGuestKt.partition(json))
        ) {
            previous = element.browser?.automation
            drop(id)
            element = null
        }
        if (element == null) {
            element = Element(id, slot, generation, session)
            elements[id] = element
        }
        element.slot = slot
        val src = FrameGuestKt.text(json, "src")
        val changed = element.view == null || element.wanted.isEmpty() ||
            FrameGuestKt.text(JSONObject(element.wanted.ifEmpty { "{}" }), "src") != src
        element.wanted = props
        element.frameId = CompletableFuture.completedFuture(json.optString("id", id.toString()))
        if (changed) {
            element.eventBinding++
            val refusal = Partitions.INSTANCE.refusal(json)
            element.partition = FrameGuestKt.partition(json)
            element.refusedFor = refusal
            // A kept partition needs a WebView that has never loaded, since its profile can be
            // set only before the first load; pooled views have loaded their cleanup page.
            val kept = refusal == null && element.partition != null
            val existing = element.view as? WebView
            val view = existing ?: lend(element, fresh = kept)
            if (refusal != null) {
                main.post { reportRefusedFrame(this, element, refusal.first, refusal.second) }
            } else {
                if (kept) {
                    if (existing == null) Partitions.INSTANCE.enter(view, Partitions.INSTANCE.profile(json))
                    if (element.browser == null) {
                        val browser = browserFor(element)
                        element.browser = browser
                        previous?.let(browser.automation::adopt)
                        browser.automation.attach()
                    }
                }
                load(element, view, src, false)
            }
        }
        // Engine commands for a partitioned frame run once each.
        val browser = element.browser
        if (browser != null && json.has("commands")) {
            for (command in FrameBrowser.unrun(id.toString(), json)) browser.command(command)
        }
    }

    private val walker = Structure()

    /**
     * Reads the native element ops (28) of a full frame, as Layers, Bounds and Structure read
     * them: word 1 the element id, 3 to 6 its placed rect, 7 slot, 8 generation, 10 and 11 the
     * session (low word first), 15 the byte length of its UTF-8 props, packed from word 16 on. An
     * element whose props name a src or a partition is a frame: it is shown or updated, and a frame
     * the ops no longer hold is dropped.
     */
    fun told(ops: IntBuffer) {
        val seen = HashSet<Int>()
        var i = 0
        while (i < ops.limit()) {
            val next = walker.end(ops, i)
            if (ops.get(i) == 28) {
                val id = ops.get(i + 1)
                val length = ops.get(i + 15)
                val bytes = ByteArray(length) { b -> (ops.get(i + 16 + b / 4) ushr (8 * (b % 4))).toByte() }
                val props = String(bytes, Charsets.UTF_8)
                val json = runCatching { JSONObject(props) }.getOrNull()
                if (json != null && (json.has("src") || json.has("partition"))) {
                    seen.add(id)
                    val session = (ops.get(i + 10).toLong() and 0xffffffffL) or (ops.get(i + 11).toLong() shl 32)
                    frame(id, ops.get(i + 7), ops.get(i + 8), session, props)
                    // The frame's view takes the size of its rect; placeFrames moves it.
                    val width = kotlin.math.ceil(Float.fromBits(ops.get(i + 5))).toInt()
                    val height = kotlin.math.ceil(Float.fromBits(ops.get(i + 6))).toInt()
                    val web = elements[id]?.view as? WebView
                    if (web != null && (web.layoutParams.width != width || web.layoutParams.height != height)) {
                        web.layoutParams = LayoutParams(width, height)
                    }
                } else if (json != null && json.has("module")) {
                    // An element whose props name a module kind is a module view.
                    seen.add(id)
                    val session = (ops.get(i + 10).toLong() and 0xffffffffL) or (ops.get(i + 11).toLong() shl 32)
                    module(id, ops.get(i + 7), ops.get(i + 8), session, props,
                        kotlin.math.ceil(Float.fromBits(ops.get(i + 5))).toInt(),
                        kotlin.math.ceil(Float.fromBits(ops.get(i + 6))).toInt())
                }
            }
            i = next
        }
        // Only frames are dropped here; presentations have their own lifetime.
        elements.values.filter { it.wanted.isNotEmpty() && it.id !in seen }.map { it.id }.forEach(::drop)
    }

    /** The node frame [id] is drawn through, which the canvas paints where the frame goes. */
    fun contents(id: Int): RenderNode? = elements[id]?.takeIf { it.view is WebView }?.placement?.contents
    // ---- engine side: module views ------------------------------------------------------------

    /** The app's module kinds and the lifecycle their views share; the activity sets it. */
    var hosted: HostedModules? = null

    /**
     * Shows (or updates) the module element [id] in a [width] x [height] pixel box. [message] is
     * JSON: `module` names the kind, `props` holds its props as a JSON string, `sized` is true when
     * the canvas fixes the size (the view reports none), and `autoHeight`, `autoWidth` and
     * `hasPreferred` offer the view room to size itself. A kind the app does not have places
     * nothing and gives false. A new binding of the id, or another kind, replaces the view.
     */
    fun module(id: Int, slot: Int, generation: Int, session: Long, message: String, width: Int, height: Int): Boolean {
        val json = JSONObject(message.ifEmpty { "{}" })
        val name = json.optString("module")
        val modules = hosted ?: return false
        val kind = modules.modules[name] ?: return false
        var element = elements[id]
        if (element != null && (element.generation != generation || element.session != session ||
                element.slot != slot || element.module !== kind)
        ) {
            drop(id)
            element = null
        }
        val props = NativeViewSizingKt.moduleProps(json)
        val shown = element?.view
        if (element != null && shown != null) {
            val sizing = element.sizing!!
            element.wanted = message
            kind.update(shown, props)
            sizing.`offer$canvas`(json)
            shown.layoutParams = sizing.`params$canvas`(width, height)
            return true
        }
        val placed = Element(id, slot, generation, session)
        elements[id] = placed
        val view = kind.create(context, props, id)
        val binding = ModuleBinding(id, slot, generation, session)
        val bound = ++placed.eventBinding
        placed.view = view
        placed.module = kind
        placed.binding = binding
        placed.wanted = message
        // Events and sizes go out only while this element still holds this binding.
        val sizing = binding.bind(view, kind, json.optBoolean("sized")) {
            elements[id] === placed && placed.eventBinding == bound
        }
        placed.sizing = sizing
        sizing.`offer$canvas`(json)
        addView(view, sizing.`params$canvas`(width, height))
        modules.lifecycle.made(view, "$name:$id", kind)
        return true
    }

    /** Takes every module view down, as when the activity goes. */
    fun dropModules() {
        for (id in elements.filterValues { it.module != null }.keys) drop(id)
    }

    // A module view leaves: its sizing stops, its lifecycle ends, a contact on it is cancelled and
    // its kind destroys it.
    private fun retire(element: Element, kind: NativeModule, view: View) {
        element.sizing?.`retire$canvas`()
        element.sizing = null
        hosted?.lifecycle?.destroyed(view)
        (parent as? android.view.ViewGroup)?.let { root ->
            for (i in 0 until root.childCount) (root.getChildAt(i) as? ExactView)?.contacts?.retired(view)
        }
        kind.destroy(view)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Module views size themselves from the canvas box and the offer.
        for (element in elements.values) element.sizing?.`measure$canvas`()
    }

    /** Sends an engine message to a plain frame's page. */
    fun message(id: Int, data: String) {
        elements[id]?.client?.postMessage(data)
    }

    /**
     * Places every frame where [origins] says its contents were painted; a parked frame is moved
     * off screen.
     */
    fun placeFrames(origins: PaintedOrigins) {
        for (element in elements.values) {
            val view = element.view as? WebView ?: continue
            if (element.placement.place(view, element.placement.contents, origins, element.parked)) view.invalidate()
        }
    }

    /**
     * The canvas painted a frame: the accessibility bounds follow the nodes' painted places, and
     * the formas of the placed views are told.
     */
    fun painted(origins: PaintedOrigins) {
        bounds.place(origins)
        Formas.INSTANCE.placed()
    }

    /**
     * The app stops: cookie jars are written to disk, and only the profiles of live partitioned
     * frames stay remembered.
     */
    fun stopped() {
        Partitions.INSTANCE.made = true
        val live = elements.values.mapNotNull { element ->
            element.partition?.takeIf { element.refusedFor == null }?.let { Partitions.INSTANCE.profile(it) }
        }.toSet()
        Partitions.INSTANCE.flush(live)
    }

    /** Removes element [id]; its WebView goes back to the pool. */
    fun drop(id: Int) {
        val element = elements.remove(id) ?: return
        element.eventBinding++
        element.browser?.close()
        element.browser = null
        unwindow(element)
        finishRedraws(element)
        val view = element.view ?: return
        element.view = null
        element.module?.let { retire(element, it, view) }
        if (view is WebView) {
            byView.remove(view)
            view.stopLoading()
            val client = element.client
            // A partitioned view keeps its profile, so only plain views go back to the pool.
            if (client != null && element.partition == null && webPool.size < WEB_POOL) {
                // A pooled page is silent: it is denied every permission while it cleans up.
                view.webChromeClient = FrameBridge.chromeClient(view, frames, true)
                view.loadUrl(client.beginCleanup())
                webPool.add(view)
                view.visibility = View.INVISIBLE
                return
            }
            clients.remove(view)
            removeView(view)
            view.destroy()
        } else {
            removeView(view)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun lend(element: Element, fresh: Boolean = false): WebView {
        val pooled = if (fresh) null else webPool.firstOrNull { clientOf(it)?.readyToLend == true }
        val view = if (pooled != null) {
            webPool.remove(pooled)
            pooled
        } else {
            WebView(context).also { web ->
                web.settings.javaScriptEnabled = true
                web.settings.domStorageEnabled = true
                val listens = Partitions.INSTANCE.kept && WebViewFeature.isFeatureSupported(WebViewFeature.NAVIGATION_LISTENER)
                val client = FrameClient(web, listens, frames)
                clients[web] = client
                web.webViewClient = client
                if (listens) WebViewCompat.addNavigationListener(web, ContextCompatMain, client)
                addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
        view.visibility = View.VISIBLE
        view.webChromeClient = FrameBridge.chromeClient(view, frames, false)
        element.view = view
        element.client = clientOf(view)
        element.parked = false
        element.placement.reset()
        byView[view] = element
        return view
    }

    private val clients = HashMap<WebView, FrameClient>()

    private fun clientOf(view: WebView): FrameClient? = clients[view]

    private fun browserFor(element: Element): FrameBrowser =
        FrameBrowser(
            { element.view as? WebView },
            { element.src },
            { element.frameId },
            { url -> loadFrameIfLive(element, this, url) },
            { kind, data -> postFrameEvent(this, element, kind, data) },
        )

    private fun load(element: Element, view: WebView, src: String, force: Boolean) {
        element.src = src
        val source = Sources.INSTANCE.frame(src, assets)
        element.client?.requestLoad(force)
        when (source) {
            is Source.Remote -> view.loadUrl(source.url, Sources.INSTANCE.frameHeaders(source.url))
            is Source.Local -> view.loadUrl(android.net.Uri.fromFile(source.file).toString() + source.suffix)
            is Source.Refused -> view.loadDataWithBaseURL(null, Sources.INSTANCE.errorPage(source.why), "text/html", "utf-8", null)
            null -> view.loadDataWithBaseURL(null, Sources.INSTANCE.errorPage(src), "text/html", "utf-8", null)
        }
    }

    /** The renderer of [view] ended; the frame gets a fresh WebView and reloads. */
    fun rendererGone(view: WebView, didCrash: Boolean) {
        webPool.remove(view)
        val element = byView.remove(view)
        clients.remove(view)
        removeView(view)
        view.destroy()
        if (element == null) return
        element.view = null
        element.client = null
        val partition = element.partition?.takeIf { element.refusedFor == null }
        val fresh = lend(element, fresh = partition != null)
        if (partition != null) Partitions.INSTANCE.enter(fresh, Partitions.INSTANCE.profile(partition))
        val browser = element.browser
        if (browser != null) {
            // A new WebView is in place before the browser recovers, so its automation attaches
            // to a view with no listeners yet.
            browser.crashed()
        } else {
            element.client?.recoveryPending = true
            val client = element.client
            main.post { recoverFrame(this, fresh, element, client) }
        }
    }

    fun frameMediaGrants(): Int = Native.frameMediaGrants()

    /** Automations of the live frames with the frame id [context] (all frames when null). */
    internal fun automations(context: String?): List<FrameAutomation?> =
        elements.values.filter { it.view is WebView && (context == null || it.frameId.getNow(null) == context) }
            .map { it.browser?.automation }

    // ---- touch, placement and forma ----------------------------------------------------------

    /** The view that takes a contact on element [id], when that element is live. */
    fun taker(id: Int, slot: Int, generation: Int, session: Long): View? {
        val element = elements[id] ?: return null
        if (element.slot != slot || element.generation != generation || element.session != session) return null
        return element.view?.takeIf { !element.parked }
    }

    /**
     * The matrix from [view]'s own space into this layer's, its placement, which ModuleContact
     * inverts to map a contact into the view; false for a view not placed here.
     */
    fun transform(view: View, matrix: Matrix): Boolean {
        val element = elements.values.firstOrNull { it.view === view } ?: return false
        if (element.parked) return false
        matrix.set(view.matrix)
        matrix.postTranslate(view.left.toFloat(), view.top.toFloat())
        return true
    }

    /** Whether [view] is a frame placed by this layer. */
    fun placesFrame(view: View): Boolean = view is WebView && byView.containsKey(view)

    /** The axes along which [view] scrolls itself (1 horizontal, 2 vertical). */
    fun dragAxes(view: View): Int {
        var axes = 0
        if (view.canScrollHorizontally(-1) || view.canScrollHorizontally(1)) axes = axes or 1
        if (view.canScrollVertically(-1) || view.canScrollVertically(1)) axes = axes or 2
        return axes
    }

    /** The forma place of [view]: its element id, or null for a view this layer does not place. */
    fun place(view: View): Int? {
        var child: View? = view
        while (child != null && child.parent !== this) child = child.parent as? View
        return elements.values.firstOrNull { it.view === child }?.id
    }

    /**
     * The window's touches pass this layer by to the canvas below: its Contacts asks the engine's
     * hit test and hands a gesture to a module view or frame here (ModuleContact).
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A new gesture starts with no child keeping it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) keeps = false
        return false
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        keeps = disallowIntercept
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val element = (child as? WebView)?.let { byView[it] } ?: return super.drawChild(canvas, child, drawingTime)
        var drew = false
        element.placement.draw(canvas, child, ResultCallback<Any?, Any?> { recording ->
            drew = super.drawChild(recording as Canvas, child, drawingTime)
        })
        return drew
    }

    // ---- presentations -----------------------------------------------------------------------

    /** Shows element [id] through a SurfaceView presentation. */
    fun presentation(id: Int, slot: Int, generation: Int, session: Long): SurfaceView {
        val element = elements.getOrPut(id) { Element(id, slot, generation, session) }
        element.slot = slot
        element.generation = generation
        element.session = session
        val view = SurfaceView(context)
        replacePresentation(element, view)
        return view
    }

    private fun replacePresentation(element: Element, view: SurfaceView) {
        element.view?.let { old -> unwindow(element); removeView(old) }
        element.view = view
        element.eventBinding++
        view.holder.addCallback(PresentationSurfaceCallback(element, view, this))
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Detaches the element's engine window, if it has one. */
    fun unwindow(element: Element) {
        val window = element.window
        if (window != 0L) {
            element.window = 0L
            Native.detachSurface(element.id, window)
        }
        element.surface = null
    }

    /** Applies the engine's frame rate for the element to its surface. */
    fun frameRate(element: Element) {
        val rate = Exact.owner?.frameRates?.of(element.id) ?: 0
        val surface = element.surface ?: return
        if (rate > 0 && surface.isValid) {
            surface.setFrameRate(rate.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
        }
    }

    /** True when some presentation is dirty and a frame should be drawn. */
    fun refresh(): Boolean = elements.values.any { it.dirty }

    /** Asks for a frame on the next vsync. */
    fun frame() {
        if (flushing) return
        flushing = true
        Choreographer.getInstance().postFrameCallback { flushScheduled(this, it) }
    }

    /** Polls the presentations' readiness on the next vsync. */
    fun poll() {
        if (polling) return
        polling = true
        Choreographer.getInstance().postFrameCallback { pollFrames(this, it) }
    }

    /** Runs and forgets the element's held redraw callbacks. */
    fun finishRedraws(element: Element) {
        val held = ArrayList(element.redraws)
        element.redraws.clear()
        held.forEach(Runnable::run)
    }

    companion object {
        private const val MODULE_POOL = 2
        private const val VIDEO_POOL = 2
        private const val WEB_POOL = 3
        private const val VOTE_HOLD_MS = 100

        /** Main-thread executor for the navigation listener. */
        private val ContextCompatMain = java.util.concurrent.Executor { Handler(Looper.getMainLooper()).post(it) }

        @JvmStatic
        fun pollFrames(natives: Natives, frameTimeNanos: Long) {
            natives.polling = false
            var waiting = false
            for (element in natives.elements.values) {
                if (element.surface == null || element.presentation.ready) continue
                val state = Native.canvasReady(element.id)
                when (element.presentation.observe(state, frameTimeNanos / 1_000_000)) {
                    1 -> natives.finishRedraws(element)
                    0 -> waiting = true
                    else -> natives.finishRedraws(element)
                }
            }
            if (waiting) natives.poll()
        }

        @JvmStatic
        fun flushScheduled(natives: Natives, frameTimeNanos: Long) {
            natives.flushing = false
            for (element in natives.elements.values) {
                if (!element.dirty) continue
                element.dirty = false
                element.view?.invalidate()
            }
        }

        @JvmStatic
        fun loadFrameIfLive(element: Element, natives: Natives, url: String): Any? {
            val view = element.view as? WebView ?: return Unit
            if (natives.elements[element.id] === element) natives.load(element, view, url, true)
            return Unit
        }

        @JvmStatic
        fun recoverFrame(natives: Natives, view: WebView, element: Element, client: android.webkit.WebViewClient?) {
            // A load requested since the crash clears recoveryPending, and then it wins.
            if (natives.elements[element.id] !== element || element.view !== view) return
            if ((client as? FrameClient)?.recoveryPending != true) return
            natives.load(element, view, element.src, true)
        }

        @JvmStatic
        fun reportRefusedFrame(natives: Natives, element: Element, error: String, message: String) {
            if (natives.elements[element.id] !== element) return
            Exact.frameEvent(element.id, element.slot, element.generation, element.session, "navigateerror",
                FrameGuestKt.refusalRecord(error, message, element.partition != null))
        }

        @JvmStatic
        fun getElementWebView(element: Element): Any? = element.view as? WebView

        @JvmStatic
        fun getElementFrameSrc(element: Element): Any = element.src

        @JvmStatic
        fun getElementFrameId(element: Element): Any = element.frameId

        @JvmStatic
        fun takeWindow(element: Element): Any {
            val window = element.window
            element.window = 0L
            return window
        }

        @JvmStatic
        fun reportFrameEvent(element: Element, kind: String, data: String) {
            Exact.frameEvent(element.id, element.slot, element.generation, element.session, kind, data)
        }

        @JvmStatic
        fun finishCopy(element: Element, natives: Natives, view: SurfaceView, bitmap: Bitmap, done: Callback<*>, result: Int?): Any {
            if (result == android.view.PixelCopy.SUCCESS && element.view === view) {
                Native.picture(element.id, bitmap, "")
            }
            done.invoke()
            return Unit
        }

        @JvmStatic
        fun postFrameEvent(natives: Natives, element: Element, kind: String, data: String): Any {
            natives.main.post {
                if (natives.elements[element.id] === element) reportFrameEvent(element, kind, data)
            }
            return Unit
        }

        @JvmStatic
        fun refreshMediaFrame(natives: Natives, element: Element): Any {
            element.dirty = true
            if (natives.refresh()) natives.frame()
            return Unit
        }
    }
}
