/*
 * Runs the engine on one dedicated HandlerThread and makes every Native call there. Other threads
 * either post work through handler, or block on it through waitForOwner, sync, ask and answer.
 * Input from scroll, scrolled, touch and finger reaches the engine, and produce then pulls a
 * frame, wraps it in a Pub on queue and wakes the main thread through published. produced forwards
 * chrome updates and requests to the main thread, then schedule picks the next wake-up: a
 * Choreographer turn while animating, a delayed timer from Native.nextDue, or an idle handler.
 * Scroll deltas from other threads gather under lock until one step runnable takes them all.
 */
package dev.exact.canvas

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.Trace
import android.view.Choreographer
import android.view.MotionEvent
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sign
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the engine's state on one dedicated thread: every native call runs there, and results are
 * handed to the main thread.
 */
class Owner(
    private val hwbuf: Boolean,
    private val fast: Boolean,
    priority: Int,
    flags: (String) -> String?,
) {
    /**
     * Set on boot and whenever access is switched on, passed once to Native.access and then
     * cleared.
     */
    private var accessAgain = false
    /**
     * Controls whether produce fetches Native.access. It is cleared for good if the native method
     * is missing.
     */
    private var accessible = false
    /**
     * Main-thread receiver of engine requests and the module in force when they were taken. While
     * null, the requests go to Requests.detached instead.
     */
    @Volatile
    internal var asked: ((IntArray, ModuleSession?) -> Unit)? = null
    /**
     * Becomes true once Native.start succeeds. The thread's exit path calls Native.endSession only
     * when it is set.
     */
    @Volatile
    var booted = false
        private set
    /**
     * Obtained on the owner thread, so its frame callbacks land on the owner looper. It stays null
     * until the init post runs, and until then no turn can be posted.
     */
    private var choreographer: Choreographer? = null
    /**
     * The chrome callback captured at a cold boot. While it is set, chrome updates and requests go
     * through mainNow, and they apply only while chrome is still this same callback.
     */
    @Volatile
    private var coldChrome: ((IntArray) -> Unit)? = null
    private var displayPeriod: DisplayPeriod? = null
    @Volatile
    @JvmField
    internal var ended = false
    /**
     * Keeps schedule from stacking more than one idle handler on the owner queue.
     */
    private var idlePosted = false
    private var isHeld = false
    private var lastScrollAt = 0L
    /**
     * Records that the last native frame took longer than frameNanos. schedule uses it to retry at
     * once rather than wait for vsync.
     */
    private var late = false
    /**
     * Reflects whether refiner last ran with a non-zero velocity. settle clears it once steps
     * stop.
     */
    private var led = false
    private var measured = 0f
    @Volatile
    internal var module: ModuleSession? = null
    /**
     * Guarded by lock. It gathers the scroll delta owed since the last step, and step resets it to
     * zero.
     */
    private var owedDy = 0f
    private var owedSeq = 0
    private var seq = 0
    /**
     * null means not tried yet, false means unavailable or refused, true means a hint session is
     * active.
     */
    private var session: Boolean? = null
    /**
     * Guarded by lock, and ensures at most one step is queued however many scroll calls arrive.
     */
    private var stepPosted = false
    private var steps = 0
    private var turnPosted = false
    @Volatile
    private var velocity = 0f
    private var vsync = 0L
    private var wakes: Wakes? = null
    private var watching = false
    /**
     * Last window generation the main thread applied during a cold draw.
     */
    private var windowApplied = 0
    /**
     * Last window generation handed to the main thread, so produced does not post the same one
     * twice.
     */
    private var windowPosted = 0
    /**
     * Window generation the owner has passed to Native.window.
     */
    private var windowRead = 0
    /**
     * Incremented on the caller thread by every window call. For example, two quick window calls
     * give 2; once both run windowRead is 2, and after the cold post lands windowApplied is 2.
     */
    private var windowSent = 0

    /**
     * Invoked on main after one or more Pubs are queued. notifying collapses bursts into a single
     * call.
     */
    @Volatile
    var published: () -> Unit = {}
    /**
     * flags returns null for an absent key, and null != "0", so these switches are on unless set
     * to exactly "0".
     */
    private val boost = flags("boost") != "0"
    private val mainFast = flags("mainfast") != "0"
    private var colocate = flags("place") != "0"
    /**
     * When the looper exits, ended is raised before Native.endSession, so main-thread posts still
     * queued see it and skip their work.
     */
    private val thread = object : HandlerThread("exact", priority) {
        override fun run() {
            try {
                super.run()
            } finally {
                ended = true
                if (booted) {
                    Native.endSession()
                }
            }
        }
    }.also { it.start() }
    private val handler = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Asynchronous messages are not held back by the main looper's sync barriers, so cold-draw
     * chrome and requests can reach the main thread ahead of a pending traversal.
     */
    private val mainNow: Handler = Handler.createAsync(Looper.getMainLooper())
    /**
     * Only the first boot, made while the reader runs, counts as cold.
     */
    private var firstBoot = true
    private var readerRunning = true
    val queue = ConcurrentLinkedQueue<Pub>()
    /**
     * Raised when a published post is queued. It is reset before calling published, so a Pub added
     * during that call queues another post.
     */
    private val notifying = AtomicBoolean(false)
    /** Bitmaps made for the pictures the engine asked for, keyed by picture id. */
    val made = ConcurrentHashMap<Int, Bitmap>()
    private val timerReports = TimerReports()
    /** Frame timing reports; switched off for good once the native side lacks them. */
    private var timing = true
    /**
     * Each time the frames signal, a drain is posted onto the owner thread.
     */
    internal val windowFrames = WindowFrames { handler.post { drainWindow() } }
    /**
     * Reusable drain buffers. windowLost is a one-slot out-parameter, reset before every drain.
     */
    private val windowWords = LongArray(320)
    private val windowLost = LongArray(1)
    @Volatile
    var rates: (IntArray) -> Unit = {}
    val frameRates = FrameRates()
    private val prefetch = true
    private val lock = Any()
    /**
     * Guarded by lock and swapped for a fresh list as a whole by step.
     */
    private var owedMoves = ArrayList<Moved>()
    private val lead = flags("lead") == "1"
    /**
     * System density, used to turn scroll speed in px/s into dp/s for the lead thresholds.
     */
    private val density = Resources.getSystem().displayMetrics.density

    init {
        handler.post {
            choreographer = Choreographer.getInstance()
            if (fast) {
                Native.fastCores()
            }
        }
    }

    /**
     * Callbacks from active waiting for Native.dataActive to give a non-zero answer. Owner thread
     * only.
     */
    private val activating = ArrayList<(Boolean) -> Unit>()
    @Volatile
    var chrome: (IntArray) -> Unit = {}
    /**
     * Owner-thread copy of readerRunning, changed only inside the post made by running.
     */
    private var running = true

    /** Applies the scroll owed since the last step, then produces a frame. */
    private val step = Runnable {
        val dy: Float
        val seqOwed: Int
        val moves: ArrayList<Moved>
        // The owed state is taken and reset under the lock, so scroll calls made during the native
        // work below start a new batch and post a new step.
        synchronized(lock) {
            dy = owedDy
            seqOwed = owedSeq
            owedDy = 0f
            stepPosted = false
            moves = owedMoves
            owedMoves = ArrayList()
        }
        Trace.beginSection("exact scroll")
        for (moved in moves) {
            Native.scrolled(moved.id, moved.dx, moved.dy, moved.rev)
        }
        // A batch made only of moves with zero dy skips Native.scroll. An empty batch still
        // scrolls, even by zero.
        if (moves.isEmpty() || dy != 0f) {
            Native.scroll(dy)
        }
        Trace.endSection()
        seq = seqOwed
        // When the batch held only moves and Native.moved reports true, no frame is made. Only
        // chrome, requests and scheduling run, through produced.
        if (running && !accessible && moves.isNotEmpty() && dy == 0f && Native.moved()) {
            produced()
        } else {
            produce()
        }
        // On every third step the refiner is re-queued, after removing any pending copy so only
        // one waits.
        if (prefetch && ++steps % 3 == 0) {
            handler.removeCallbacks(refiner)
            handler.post(refiner)
        }
        // Re-arming settle on each step delays it until 100 ms after the last step.
        if (led) {
            handler.removeCallbacks(settle)
            handler.postDelayed(settle, 100L)
        }
    }

    /**
     * Bit 1 of the refine result asks for a frame and bit 2 for another pass, which is re-queued
     * behind other owner work.
     */
    private val refiner: Runnable = Runnable {
        Trace.beginSection("exact prefetch")
        val velocity = velocity
        led = velocity != 0f
        val refine = Native.refine(-1, velocity)
        if ((refine and 1) != 0) {
            produce()
        }
        if ((refine and 2) != 0) {
            handler.removeCallbacks(refiner)
            handler.post(refiner)
        }
        Trace.endSection()
    }

    /**
     * Runs one last refine with zero velocity after leading ends, producing a frame if bit 1 comes
     * back.
     */
    private val settle = Runnable {
        if (led) {
            led = false
            if ((Native.refine(-1, 0f) and 1) != 0) {
                produce()
            }
        }
    }

    private val ahead = flags("ahead") != "0"
    /**
     * Runs Native.ahead in slices of 1500 and re-posts itself while more remains, so other owner
     * messages interleave. A missing native method ends the loop.
     */
    private val aheadSlice = object : Runnable {
        override fun run() {
            val more = try {
                Native.ahead(1500)
            } catch (e: UnsatisfiedLinkError) {
                false
            }
            if (more) {
                handler.post(this)
            }
        }
    }
    private val waitPin = flags("waitpin") != "0"
    private val replies = OwnerReplies(::call, OwnerReplies.Companion::deliver)
    private val turns = Turns(::turned)
    /**
     * Starts at one 60 Hz period in ns. turned lowers it to the smallest vsync gap seen above 2
     * ms.
     */
    private var frameNanos = 16666666L
    private val again = Runnable { produce() }
    /**
     * A timer wake may first queue a refine pass, when work is owed and refine sets bit 2, and
     * then always produces.
     */
    private val timer = Runnable {
        if (running && prefetch && Native.owed()
            && (Native.refine(-1, if (led) velocity else 0f) and 2) != 0
        ) {
            handler.post(refiner)
        }
        produce()
    }

    private val reader: Any?
        get() = timerReports.reader

    private val readerKnown: Boolean
        get() = timerReports.known

    private val readerSampling: Boolean
        get() = timerReports.sampling

    private val readerScrolling: Boolean
        get() = timerReports.scrolling

    val awaitingColdDraw: Boolean
        get() = coldChrome != null

    /**
     * True during a cold draw while some window call has not yet been applied on main.
     */
    val waitingForColdWindow: Boolean
        get() = awaitingColdDraw && windowApplied != windowSent

    /**
     * Native.dataActive returns 0 while undecided, and the callbacks then stay queued. A positive
     * value answers true and a negative one false. The list is copied before clearing, since the
     * main-thread post runs later.
     */
    private fun activated() {
        if (activating.isNotEmpty()) {
            val active = Native.dataActive(!running)
            if (active != 0) {
                val waiting = activating.toList()
                activating.clear()
                postMain {
                    for (callback in waiting) {
                        callback(active > 0)
                    }
                }
            }
        }
    }

    /** Whether the owner thread could be placed beside the UI thread for a wait of [timeoutMs]. */
    private fun colocated(timeoutMs: Long): Boolean {
        // Returns false without trying unless placement is on, fast cores are used and there is a
        // positive wait. A missing native method turns placement off for good.
        if (colocate && fast && timeoutMs > 0L) {
            return try {
                Native.colocate(thread.threadId)
            } catch (e: UnsatisfiedLinkError) {
                colocate = false
                false
            }
        }
        return false
    }

    /** The calling thread has no work left before its next turn. */
    private fun idle() {
        // A missing frameIdle disables all timing reports.
        if (timing) {
            try {
                Native.frameIdle()
            } catch (e: UnsatisfiedLinkError) {
                timing = false
            }
        }
    }

    /**
     * mainWork counts blocks queued or running on main. The finally hops back to the owner thread
     * to decrement it even if the block throws, and then either produces or reschedules, as the
     * timer observation decides.
     */
    private fun postMain(on: Handler, block: () -> Unit) {
        timerReports.mainWork++
        on.post {
            try {
                block()
            } finally {
                handler.post {
                    timerReports.mainWork--
                    if (running && Native.timerObservation(readerScrolling, readerSampling,
                            timerReports.applying, false)) {
                        produce()
                    } else {
                        schedule()
                    }
                }
            }
        }
    }

    /**
     * module is read at post time so the requests travel with the session they were made under.
     * ended is checked on main because the owner thread may have exited meanwhile.
     */
    private fun postRequests(requests: IntArray, on: Handler) {
        val session = module
        postMain(on) {
            if (!ended) {
                val asked = asked
                if (asked != null) {
                    asked(requests, session)
                } else {
                    Requests.detached(requests, session)
                }
            }
        }
    }

    /**
     * Ids already in made are skipped. made is emptied on a successful boot and when running
     * stops.
     */
    private fun makePictures() {
        val pending = Native.pendingPictures()
        if (pending.isNotEmpty()) {
            Trace.beginSection("exact pictures")
            // Triples of id, width, height.
            for (i in pending.indices step 3) {
                if (!made.containsKey(pending[i])) {
                    made[pending[i]] = PlayerKt.makePicture(pending[i], pending[i + 1], pending[i + 2], hwbuf)
                }
            }
            Trace.endSection()
        }
    }

    /**
     * turn is true only when called from a Choreographer turn. Any queued again retry is
     * cancelled, since this call replaces it.
     */
    private fun produce(turn: Boolean = false) {
        handler.removeCallbacks(again)
        if (!running) {
            schedule()
            return
        }
        // Window timing is drained first so the native side has it before building the frame.
        drainWindow()
        Trace.beginSection("exact native frame")
        val start = System.nanoTime()
        val buffer = Native.frame(turn)
        val presentToken = Native.presentToken()
        late = System.nanoTime() - start > frameNanos
        Trace.endSection()
        val scrollers = Native.scrollers()
        val fields = Native.fields()
        val bars = Native.bars()
        var access: IntArray? = null
        if (accessible) {
            try {
                access = Native.access(accessAgain)
                accessAgain = false
            } catch (e: UnsatisfiedLinkError) {
                accessible = false
            }
        }
        Formas.INSTANCE.turned()
        // With no frame buffer but side data present, a Pub with null ops and move true is still
        // queued.
        if (buffer == null && (scrollers != null || fields != null || bars != null || access != null)) {
            if (bars != null) {
                makePictures()
            }
            queue.add(Pub(timerReports.publish(), null, true, seq, 0, scrollers, fields, bars, access))
            Native.timerObservation(readerScrolling, readerSampling, true, false)
            if (!notifying.getAndSet(true)) {
                postMain {
                    notifying.set(false)
                    published()
                }
            }
        }
        if (buffer != null) {
            // The bytes are copied into a fresh int array so the Pub does not share the native
            // buffer. For example, 64 bytes give 16 words. move is set when the first word is 22.
            val words = IntArray(buffer.capacity() / 4)
            buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(words)
            val ops = IntBuffer.wrap(words)
            makePictures()
            queue.add(Pub(timerReports.publish(), ops, ops.limit() > 0 && ops.get(0) == 22, seq,
                Native.feed(), scrollers, fields, bars, access, presentToken))
            Native.timerObservation(readerScrolling, readerSampling, true, false)
            if (!notifying.getAndSet(true)) {
                postMain {
                    notifying.set(false)
                    published()
                }
            }
        }
        // produced runs after every production, whether or not anything was queued.
        produced()
    }

    /**
     * In the cold path the post is made when there is a chrome update or a newer window generation
     * to report. windowApplied is set even without an update, and nothing is applied once chrome
     * has been replaced.
     */
    private fun produced() {
        val update = Native.chrome()
        val cold = coldChrome
        val read = windowRead
        if (cold != null && (update != null || read != windowPosted)) {
            windowPosted = read
            postMain(mainNow) {
                if (chrome === cold) {
                    if (update != null) {
                        cold(update)
                    }
                    windowApplied = read
                }
            }
        } else if (update != null) {
            postMain { chrome(update) }
        }
        // Requests take the async handler during a cold draw so they stay ordered with the cold
        // chrome post.
        requests(if (cold != null) mainNow else main)
        schedule()
    }

    private fun requests(on: Handler = if (awaitingColdDraw) mainNow else main) {
        val requests = Native.requests()
        if (requests != null) {
            postRequests(requests, on)
        }
    }

    /**
     * When stopped, Native.background gives the next delay in ms, and a negative value means no
     * timer.
     */
    private fun schedule() {
        activated()
        wakes?.sync()
        if (!running) {
            val background = Native.background(timerReports.mainWork != 0)
            BackgroundAudio.reconcile(::postMain)
            requests()
            handler.removeCallbacks(timer)
            if (background >= 0.0) {
                handler.postDelayed(timer, ceil(background).toLong())
            }
        } else {
            BackgroundAudio.reconcile(::postMain)
            // Bit 0x10 of timerHeld asks for an idle-time check. The handler returns false to
            // remove itself and acts only if the reader is still the one captured.
            if (!idlePosted && (Native.timerHeld() and 0x10) != 0 && readerKnown && !timerReports.applying) {
                idlePosted = true
                val current = reader
                thread.looper.queue.addIdleHandler {
                    idlePosted = false
                    if (reader === current && readerKnown && Native.timerObservation(readerScrolling,
                            readerSampling, timerReports.applying, true)) {
                        produce()
                    }
                    false
                }
            }
            val animating = Native.animating()
            // A late frame with no turn pending, and animating(true) false, retries at once
            // instead of waiting a vsync.
            if (animating && late && !turnPosted && !Native.animating(true)) {
                late = false
                handler.removeCallbacks(again)
                handler.post(again)
            } else if (animating && !turnPosted) {
                turnPosted = true
                choreographer?.let { turns.post(it) }
            } else if (!animating && turnPosted) {
                choreographer?.let { turns.remove(it) }
                turnPosted = false
                idle()
            }
            var nextDue = Native.nextDue()
            // While work is owed the wait is capped at 16 ms: -1 or 40 become 16, and 5 stays 5.
            // ceil turns 2.3 into 3 ms.
            if (Native.owed() && (nextDue < 0.0 || nextDue > 16.0)) {
                nextDue = 16.0
            }
            handler.removeCallbacks(timer)
            if (nextDue >= 0.0) {
                handler.postDelayed(timer, ceil(nextDue).toLong())
            }
        }
    }

    /**
     * For example, a vsync at 100,000,000 after one at 91,666,666 gives a gap of 8,333,334 ns,
     * which becomes frameNanos. Gaps of 2 ms or less are ignored.
     */
    internal fun turned(vsync: Long, vsyncId: Long, deadline: Long, scheduled: Long) {
        val previous = this.vsync
        if (previous > 0L) {
            val gap = vsync - previous
            if (gap > 2000000L) {
                frameNanos = min(frameNanos, gap)
            }
        }
        this.vsync = vsync
        turnPosted = false
        // The next turn is requested before producing, so turnPosted is already true when
        // frameIdle is considered below.
        if (running && Native.animating()) {
            turnPosted = true
            choreographer?.let { turns.post(it) }
        }
        val publication = timerReports.publication
        HostFacts.turned(vsync, scheduled, deadline)
        produce(true)
        if (timing) {
            // landed is the publication id only if produce published during this turn, and
            // otherwise 0.
            val landed = if (timerReports.publication != publication) timerReports.publication else 0L
            try {
                Native.frameTurn(scheduled, vsync, vsyncId, deadline, System.nanoTime(), landed)
                if (!turnPosted) {
                    Native.frameIdle()
                }
                val told = Native.frameRates()
                if (told != null) {
                    main.post {
                        frameRates.told(told)
                        rates(told)
                    }
                }
            } catch (e: UnsatisfiedLinkError) {
                timing = false
            }
        }
    }

    /**
     * On main, a present Exact.backHandoff performs the wait. Otherwise a FutureTask is posted: a
     * null timeout waits without limit, and a TimeoutException leaves the task queued to run
     * later.
     */
    private fun <T> waitForOwner(timeoutMs: Long?, block: () -> T): T {
        if (Looper.myLooper() == main.looper) {
            val backHandoff = Exact.backHandoff
            if (backHandoff != null) {
                return backHandoff.awaitOwner(handler, timeoutMs, block)
            }
        }
        val task = FutureTask(Callable { block() })
        handler.post(task)
        if (timeoutMs == null) {
            return task.get()
        }
        return task.get(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Turning access on marks a full access refresh and produces at once only after the first boot
     * has set watching.
     */
    fun access(on: Boolean) {
        handler.post {
            if (on) {
                accessible = true
                accessAgain = true
                if (watching) {
                    produce()
                }
            } else if (accessible) {
                accessible = false
                try {
                    Native.accessOff()
                } catch (e: UnsatisfiedLinkError) {
                }
            }
        }
    }

    /**
     * Before boot the callback is answered false right away. Otherwise it waits in activating
     * until schedule settles it.
     */
    fun active(callback: (Boolean) -> Unit) {
        handler.post {
            if (!booted) {
                postMain { callback(false) }
                return@post
            }
            activating.add(callback)
            schedule()
        }
    }

    /**
     * Must run on the owner thread, or check throws. Each handed reply becomes one array element
     * whose shape depends on its kind, and a Changed reply contributes its bare topic.
     */
    @Throws(JSONException::class)
    fun agentTurn(requests: IntArray?): String {
        check(Looper.myLooper() == thread.looper)
        if (requests != null) {
            postRequests(requests, main)
        }
        val array = JSONArray()
        for (handed in replies.take()) {
            array.put(
                when (handed) {
                    is OwnerReplies.Handed.After ->
                        JSONObject().put("timer", handed.timer).put("due", handed.due)
                    is OwnerReplies.Handed.Answer ->
                        JSONArray().put(handed.id).put(handed.value ?: JSONObject.NULL)
                    is OwnerReplies.Handed.Refused ->
                        JSONObject().put("id", handed.id).put("error", handed.error)
                            .put("message", handed.message)
                    is OwnerReplies.Handed.Changed -> handed.topic
                    is OwnerReplies.Handed.Picture ->
                        JSONObject().put("picture", handed.source).put("revoked", handed.revoked)
                    is OwnerReplies.Handed.Journal -> JSONObject().put("journal", handed.line)
                }
            )
        }
        return array.toString()
    }

    /**
     * Returns false on timeout, but the block still runs later on the owner thread. The process is
     * pinned only when colocation succeeded and waitpin is on, and the finally restores
     * fast-thread state from isHeld and mainFast.
     */
    fun answer(timeoutMs: Long, block: () -> Unit): Boolean {
        val colocated = colocated(timeoutMs)
        val pid = Process.myPid()
        val pinned = colocated && waitPin && try {
            Native.colocate(pid)
        } catch (e: UnsatisfiedLinkError) {
            false
        }
        return try {
            waitForOwner(timeoutMs) {
                if (colocated) {
                    Native.fastCores()
                }
                block()
                produce()
            }
            true
        } catch (e: TimeoutException) {
            false
        } finally {
            if (pinned) {
                try {
                    Native.fastThread(pid, isHeld && mainFast)
                } catch (e: UnsatisfiedLinkError) {
                }
            }
        }
    }

    fun <T> ask(block: () -> T): T = sync(false, block)

    /**
     * Returns whether this boot is cold, decided on the caller thread before the owner runs the
     * start. A successful start resets queue, pictures, seq and owed scroll.
     */
    fun boot(
        width: Int,
        height: Int,
        scale: Float,
        script: String,
        options: String,
        resume: Boolean,
        started: () -> Unit = {},
        done: (Boolean) -> Unit,
    ): Boolean {
        val cold = firstBoot && readerRunning
        firstBoot = false
        coldChrome = if (cold) chrome else null
        handler.post {
            Trace.beginSection("exact boot")
            try {
                Native.hardwarePictures(hwbuf)
            } catch (e: UnsatisfiedLinkError) {
            }
            val start = Native.start(width, height, scale, script, options, resume)
            Trace.endSection()
            if (start) {
                booted = true
                started()
                queue.clear()
                made.clear()
                seq = 0
                accessAgain = true
                synchronized(lock) {
                    owedDy = 0f
                    owedSeq = 0
                }
                // The wake watcher is made once. Kind 2 reports acquisition, and other kinds poll
                // and then either produce or only forward requests and reschedule.
                if (!watching) {
                    watching = true
                    wakes = Wakes(thread.looper.queue) { kind ->
                        if (kind == 2) {
                            Native.acquired(running)
                        } else if (Native.poll()) {
                            produce()
                        } else {
                            requests()
                            schedule()
                        }
                    }
                }
                wakes?.sync()
                Warm.stop = true
                produce()
            } else {
                coldChrome = null
            }
            // done gets the start result on the async handler for a cold boot, so it stays ordered
            // with the cold chrome posts.
            postMain(if (cold) mainNow else main) { done(start) }
        }
        return cold
    }

    fun call(block: () -> Unit) {
        handler.post {
            block()
            produce()
        }
    }

    fun colors(colors: IntArray) {
        handler.post {
            Native.colors(colors)
            if (watching) {
                produce()
            }
        }
    }

    fun configure(device: Device) {
        handler.post {
            device.tell()
            if (watching) {
                produce()
            }
        }
    }

    /**
     * Only the first call installs a period listener. Later calls return at once.
     */
    fun displays(context: Context) {
        if (displayPeriod != null) {
            return
        }
        displayPeriod = DisplayPeriod(context.applicationContext, handler) { period ->
            if (timing) {
                try {
                    Native.framePeriod(period)
                } catch (e: UnsatisfiedLinkError) {
                    timing = false
                }
            }
        }
    }

    fun drainStore(timeoutMs: Long): Boolean {
        // The deadline is fixed before posting, so time spent waiting in the queue shrinks the
        // native budget. With 50 ms and a 20 ms wait, 30 ms is left, and a negative remainder
        // becomes 0.
        val deadline = 1000000L * timeoutMs + System.nanoTime()
        return try {
            waitForOwner(timeoutMs) {
                val left = (deadline - System.nanoTime()) / 1000000L
                Native.storeDrain(left.coerceAtLeast(0L).toInt())
            }
        } catch (e: TimeoutException) {
            false
        }
    }

    /**
     * Must run on the owner thread, since it reuses the shared drain buffers.
     */
    fun drainWindow() {
        if (timing) {
            windowLost[0] = 0L
            val count = windowFrames.drain(windowWords, windowLost)
            if (count > 0 || windowLost[0] > 0L) {
                try {
                    Native.frameWindow(windowWords, count, windowLost[0])
                } catch (e: UnsatisfiedLinkError) {
                    timing = false
                }
            }
        }
    }

    fun endColdDraw() {
        coldChrome = null
    }

    /**
     * Gives the owner up: its looper quits after the work already posted, and the thread's exit
     * path ends the engine's session.
     */
    fun end() {
        thread.quitSafely()
    }

    fun finger(
        action: Int,
        pointer: Int,
        x: Float,
        y: Float,
        tool: Int,
        time: Long,
        firstX: Float,
        firstY: Float,
        timeoutMs: Long,
    ): Boolean {
        return answer(timeoutMs) { Native.finger(action, pointer, x, y, tool, time, firstX, firstY) }
    }

    fun hand(handed: OwnerReplies.Handed) {
        replies.hand(handed)
    }

    /**
     * Only a change of state reaches the native side, and only when mainfast is on.
     */
    fun held(isHeld: Boolean) {
        if (isHeld != this.isHeld) {
            this.isHeld = isHeld
            if (mainFast) {
                try {
                    Native.fastThread(Process.myPid(), isHeld)
                } catch (e: UnsatisfiedLinkError) {
                }
            }
        }
    }

    /**
     * The hint session is created once and its answer cached. A refusal or a missing method stops
     * all further attempts.
     */
    fun input() {
        if (boost && session != false) {
            try {
                val active = session
                    ?: Native.hintSession(intArrayOf(thread.threadId, Process.myPid()), 4000000L)
                        .also { session = it }
                if (active) {
                    Native.inputHint()
                }
            } catch (e: UnsatisfiedLinkError) {
                session = false
            }
        }
    }

    fun keyboardProgress(progress: Int) {
        handler.post { Native.keyboardProgress(progress) }
    }

    fun presented(picture: Long, time: Long) {
        handler.post {
            if (Native.picturePresented(picture, time)) {
                produce()
            } else {
                schedule()
            }
        }
    }

    /**
     * readerRunning changes on the caller thread at once, but the owner compares its own copy, so
     * repeated calls do nothing. Stopping drops queued Pubs and pictures, retires reports and
     * cancels every pending runnable before scheduling the background timer.
     */
    fun running(readerRunning: Boolean) {
        this.readerRunning = readerRunning
        if (!readerRunning) {
            endColdDraw()
        }
        handler.post {
            if (readerRunning == running) {
                return@post
            }
            running = readerRunning
            if (readerRunning) {
                produce()
                return@post
            }
            queue.clear()
            made.clear()
            timerReports.retire()
            choreographer?.let { turns.remove(it) }
            turnPosted = false
            idle()
            handler.removeCallbacks(again)
            handler.removeCallbacks(timer)
            handler.removeCallbacks(refiner)
            handler.removeCallbacks(settle)
            schedule()
        }
    }

    fun scroll(dy: Float, seq: Int) {
        val now = System.nanoTime()
        val elapsed = (now - lastScrollAt) / 1E09F
        lastScrollAt = now
        // Smoothed scroll speed in px/s; gaps longer than 0.1 s start over.
        val rate = if (elapsed <= 0.1f && elapsed > 0f) {
            dy / elapsed * 0.4f + measured * 0.6f
        } else {
            0f
        }
        measured = rate
        // A lead starts at 8000 dp/s and is kept at 4000 dp/s or more in the same direction. The
        // lead velocity is ±1e6 and otherwise 0.
        if (lead) {
            val speed = abs(rate) / density
            velocity = if (if (velocity == 0f) speed >= 8000f
                else speed >= 4000f && sign(measured) == sign(velocity)) 1E06F * sign(measured) else 0f
        }
        // If a step is already queued, the delta is only added and that step takes it.
        synchronized(lock) {
            owedDy += dy
            owedSeq = seq
            if (stepPosted) {
                return
            }
            stepPosted = true
        }
        handler.post(step)
    }

    /**
     * Moves are queued under the same lock and flag as scroll, so one step applies both.
     */
    fun scrolled(id: Int, dx: Float, dy: Float, rev: Int, seq: Int) {
        synchronized(lock) {
            owedMoves.add(Moved(id, dx, dy, rev))
            owedSeq = seq
            if (stepPosted) {
                return
            }
            stepPosted = true
        }
        handler.post(step)
    }

    /**
     * Requests a Choreographer turn unless one is pending or the owner is stopped.
     */
    fun sensorFrame() {
        tell {
            if (running && !turnPosted) {
                val choreographer = choreographer
                if (choreographer != null) {
                    turnPosted = true
                    turns.post(choreographer)
                }
            }
        }
    }

    fun snapsAround(id: Int, forward: Boolean, x: Float, y: Float, callback: (IntArray) -> Unit) {
        handler.post {
            val snaps = Native.snapsAround(id, forward, x, y)
            postMain { callback(snaps) }
        }
    }

    /**
     * Runs the block directly on the owner thread, because a blocking wait there would wait on its
     * own queue.
     */
    fun <T> sync(produceAfter: Boolean = true, block: () -> T): T {
        if (Looper.myLooper() == thread.looper) {
            return block()
        }
        return waitForOwner(null) {
            val result = block()
            if (produceAfter) {
                produce()
            }
            result
        }
    }

    fun tell(block: () -> Unit) {
        handler.post { block() }
    }

    /**
     * Replacing the reader sends an observation marked applying while running.
     */
    fun timerReader(reader: Any) {
        handler.post {
            timerReports.replace(reader)
            if (running) {
                Native.timerObservation(false, false, true, false)
            }
        }
    }

    /**
     * A report with publication 0 skips the landed timing. Only a report accepted by timerReports
     * can trigger production.
     */
    fun timerReport(
        reader: Any,
        scrolling: Boolean,
        sampling: Boolean,
        time: Long,
        presentedAt: Long,
        publication: Long,
    ) {
        handler.post {
            if (publication != 0L && timing) {
                try {
                    Native.frameLanded(time, presentedAt, publication)
                } catch (e: UnsatisfiedLinkError) {
                    timing = false
                }
            }
            if (timerReports.report(reader, scrolling, sampling, time)) {
                if (running && Native.timerObservation(scrolling, sampling, timerReports.applying, false)) {
                    produce()
                } else {
                    schedule()
                }
            }
        }
    }

    fun touch(
        action: Int,
        x: Float,
        y: Float,
        tool: Int,
        timeoutMs: Long,
        time: Long,
        event: MotionEvent?,
        answered: ((IntArray) -> Unit)? = null,
    ): Boolean {
        // The block may run after the caller returns, so it works on an obtained copy, which is
        // recycled once its history is forwarded.
        val copy = event?.let { MotionEvent.obtain(it) }
        return answer(timeoutMs) {
            if (copy != null) {
                try {
                    FingersKt.forwardHistory(copy, tool)
                } finally {
                    copy.recycle()
                }
            }
            val reply = Native.touch(action, x, y, tool, time)
            if (reply != null && answered != null) {
                main.post { answered(reply) }
            }
            // A down restarts the ahead slices from the beginning.
            if (action == MotionEvent.ACTION_DOWN && ahead) {
                handler.removeCallbacks(aheadSlice)
                handler.post(aheadSlice)
            }
        }
    }

    fun touching(on: Boolean) {
        handler.post {
            if (Native.touching(on)) {
                produce()
            }
        }
    }

    fun under(x: Float, y: Float, callback: (IntArray) -> Unit) {
        handler.post {
            val found = Native.under(x, y)
            produce()
            postMain { callback(found) }
        }
    }

    /**
     * The generation is taken on the caller thread so cold-draw tracking can tell which window
     * call has reached the owner.
     */
    fun window(width: Int, height: Int, scale: Float, insets: IntArray) {
        val sent = ++windowSent
        handler.post {
            Native.window(width, height, scale, insets)
            windowRead = sent
            if (watching) {
                produce()
            }
        }
    }

    internal fun postMain(block: () -> Unit) {
        postMain(main, block)
    }

    /**
     * One pending scroller move, applied by step through Native.scrolled.
     */
    class Moved(val id: Int, val dx: Float, val dy: Float, val rev: Int)

    /** One produced frame, queued for the reader. */
    class Pub(
        val publication: Long,
        val ops: IntBuffer?,
        val move: Boolean,
        val seq: Int,
        val feed: Int,
        val scrollers: IntArray?,
        val fields: IntArray?,
        val bars: IntArray?,
        val access: IntArray?,
        val picture: Long = 0L,
    )
}
