/*
 * Funnels platform events, input, surface lifecycle and agent requests into Native, choosing for
 * each call how to reach it. With an owner set, a call is queued with call, handed over as an
 * OwnerReplies.Handed value, awaited with sync or ask, or given a short bounded wait with answer.
 * Without an owner, Native runs directly on the caller's thread. Every entry point reads owner
 * once into a local, so the null check and the dispatch use the same instance. Page visibility is
 * kept in pageHidden and published together with execution eligibility through Native.hidden.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.view.Surface
import java.lang.ref.WeakReference
import java.util.concurrent.FutureTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Routes every call into the native side through the owner thread when one
// is set, else straight to Native on the calling thread.
object Exact {
    // How long key and pad input waits for the owner to answer.
    const val KEY_WAIT_MS = 2L

    // How long back progress waits for the owner to answer.
    const val WAIT_MS = 5L

    /**
     * Volatile because it is read from more than one thread; surface checks it to decide whether
     * action 8 must wait for the owner instead of being queued.
     */
    @Volatile
    var backHandoff: BackHandoff? = null

    // When set, detachBuffers waits for the owner instead of queueing.
    var detachWait = false

    /**
     * When no owner is set, forma answers only while this is true; otherwise forma returns the
     * no-host error.
     */
    var live = false

    var owner: Owner? = null

    // null until the page first reports whether it is hidden.
    private var pageHidden: Boolean? = null

    /**
     * Held weakly, so withSoundState falls back to the closed sound state once the activity is
     * gone.
     */
    var reader: WeakReference<ExactActivity>? = null
        set(value) {
            field = value
            // Runs on every assignment, including an assignment of null.
            BackgroundAudio.updateMainThreadWakes()
        }

    var touched = 0L

    var unshown = false

    // Run after the owner answered an input within its wait.
    var answered: () -> Unit = {}

    // Run after a call into Native finished on the main thread.
    var turned: () -> Unit = {}

    /**
     * Bound to the main looper, so sensorFrame without an owner runs mainThreadTurned on the main
     * thread, whatever thread it is called from.
     */
    private val sensorMain = Handler(Looper.getMainLooper())

    /**
     * Marks input and waits for the owner, because the caller needs the Boolean result; without an
     * owner, the direct call is followed by mainThreadTurned.
     */
    fun accessAct(node: Int, action: Int, value: Float, extra: Int = 0): Boolean {
        val current = owner
        if (current != null) {
            current.input()
            return current.sync { Native.accessAct(node, action, value, extra) }
        }
        val result = Native.accessAct(node, action, value, extra)
        mainThreadTurned()
        return result
    }

    /**
     * With an owner the call is only queued after marking input, so the caller never learns when
     * Native.activate ran.
     */
    fun activate(action: String, target: String, source: String, payload: String?) {
        val current = owner
        if (current != null) {
            current.input()
            current.call { Native.activate(action, target, source, payload) }
            return
        }
        Native.activate(action, target, source, payload)
    }

    fun activities(json: String) {
        val current = owner
        if (current != null) {
            current.call { Native.activities(json) }
            return
        }
        Native.activities(json)
    }

    /**
     * Without an owner, the fixed JSON error comes back at once. Otherwise the native agent runs
     * under sync after drainWindow, with request and reply passed as UTF-8 bytes; the reply is
     * then finished on the main thread, and this call blocks in task.get until that work
     * completes.
     */
    fun agent(request: String): String {
        val current = owner
            ?: return "{\"error\":\"the reader carries a driver only with exact2 on its own thread (owner=0 is set)\"}"
        val reply: String = current.sync {
            current.drainWindow()
            String(Native.agent(request.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
        }
        // The sound state is read on the main thread.
        val task = FutureTask<String> {
            Extensions.clock()
            // The reply gets sound state added only when the EXACT_AGENT environment variable is
            // exactly "live"; any other value, or none, returns the native reply unchanged.
            if (Os.getenv("EXACT_AGENT") == "live") {
                withSoundState(request, reply)
            } else {
                reply
            }
        }
        Handler(Looper.getMainLooper()).post(task)
        return task.get()
    }

    /**
     * Throws IllegalStateException from checkNotNull when no owner is set, and passes on any
     * JSONException from the owner.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun agentTurn(ids: IntArray): String = checkNotNull(owner).agentTurn(ids)

    /**
     * With an owner, the reply is handed over as an Answer value rather than as a block, with its
     * id and reply kept together.
     */
    fun answer(id: Int, reply: String?) {
        val current = owner
        if (current != null) {
            current.hand(OwnerReplies.Handed.Answer(id, reply))
            return
        }
        Native.answer(id, reply)
    }

    fun attachBuffers(id: Int, width: Int, height: Int) {
        val current = owner
        if (current != null) {
            current.call { Native.attachBuffers(id, width, height) }
            return
        }
        Native.attachBuffers(id, width, height)
    }

    /**
     * onAttached receives the handle that Native.attachSurface returns; with an owner it runs
     * inside the owner's queued call, not on the caller's thread.
     */
    fun attachSurface(id: Int, surface: Surface, width: Int, height: Int, onAttached: (Long) -> Unit) {
        val current = owner
        if (current != null) {
            current.call { onAttached(Native.attachSurface(id, surface, width, height)) }
            return
        }
        onAttached(Native.attachSurface(id, surface, width, height))
    }

    fun back(id: Int, phase: Int): Int {
        val current = owner
        if (current != null) {
            return current.sync { Native.back(id, phase) }
        }
        return Native.back(id, phase)
    }

    /**
     * Input is marked first, then the owner gets at most WAIT_MS to run the native call, and
     * answered runs only when answer reports true. Without an owner, the native call runs directly
     * and no hook runs.
     */
    fun backProgress(elapsed: Int, generation: Int, total: Int, progress: Float, edge: Int) {
        val current = owner
        if (current != null) {
            current.input()
            if (current.answer(WAIT_MS) { Native.backProgress(elapsed, generation, total, progress, edge) }) {
                answered()
            }
            return
        }
        Native.backProgress(elapsed, generation, total, progress, edge)
    }

    /**
     * Action 2 is still queued but is not marked as input; only the direct path follows up with
     * mainThreadTurned.
     */
    fun bar(id: Int, action: Int, x: Float, y: Float) {
        val current = owner
        if (current != null) {
            if (action != 2) current.input()
            current.call { Native.bar(id, action, x, y) }
            return
        }
        Native.bar(id, action, x, y)
        mainThreadTurned()
    }

    fun bindExtensions(modules: String) {
        val current = owner
        if (current != null) {
            current.call { Native.bindExtensions(modules) }
            return
        }
        Native.bindExtensions(modules)
    }

    /**
     * Does nothing when no owner is set.
     */
    fun cancelPress(call: Long) {
        owner?.call { Native.cancelPress(call) }
    }

    fun changed(json: String) {
        val current = owner
        if (current != null) {
            current.hand(OwnerReplies.Handed.Changed(json))
            return
        }
        Native.changed(json)
    }

    /**
     * Reuses Native.detachSurface with a handle of 0. With an owner, detachWait decides between
     * blocking until the owner has run it and only queueing it.
     */
    fun detachBuffers(id: Int) {
        val current = owner
        val detach = { Native.detachSurface(id, 0L) }
        if (current == null) {
            detach()
            return
        }
        if (detachWait) {
            current.sync(block = detach)
            return
        }
        current.call(detach)
    }

    /**
     * The handle is read inside the block, so with an owner it is fetched when the owner runs the
     * block, not when this method is called. A handle of 0 skips Native.detachSurface entirely,
     * and with an owner the caller always waits.
     */
    fun detachSurface(id: Int, handle: () -> Long) {
        val current = owner
        val detach = {
            val value = handle()
            if (value != 0L) Native.detachSurface(id, value)
        }
        if (current != null) {
            current.sync(false, detach)
            return
        }
        detach()
    }

    fun dragDropped(x: Float, y: Float) {
        dragged { Native.dragDropped(x, y) }
    }

    fun dragLeft() {
        dragged { Native.dragLeft() }
    }

    fun dragOver(x: Float, y: Float) {
        dragged { Native.dragOver(x, y) }
    }

    /**
     * Shared by the drag, lift and drop events: the block is queued to the owner, or run directly
     * and followed by mainThreadTurned.
     */
    private fun dragged(block: () -> Unit) {
        val current = owner
        if (current != null) {
            current.call(block)
            return
        }
        block()
        mainThreadTurned()
    }

    /**
     * Waits up to timeoutMs, 2000 by default, either through the owner or through
     * Native.storeDrain, which gets the Long narrowed with toInt. A library without the native
     * method counts as drained and yields true.
     */
    fun drainStore(timeoutMs: Long = 2000L): Boolean =
        try {
            val current = owner
            if (current != null) {
                current.drainStore(timeoutMs)
            } else {
                Native.storeDrain(timeoutMs.toInt())
            }
        } catch (e: UnsatisfiedLinkError) {
            true
        }

    fun dropLanded(id: Int, data: String) {
        dragged { Native.dropLanded(id, data) }
    }

    /**
     * The Int result is awaited with sync, and an empty call is then queued behind it; the direct
     * path instead follows up with mainThreadTurned.
     */
    fun dropReleased(x: Float, y: Float, id: Int): Int {
        val current = owner
        if (current == null) {
            val result = Native.dropReleased(x, y, id)
            mainThreadTurned()
            return result
        }
        current.input()
        val result: Int = current.sync(false) { Native.dropReleased(x, y, id) }
        // An empty call lets the owner turn once more after the drop.
        current.call {}
        return result
    }

    /**
     * Republishes only while the page is reported hidden; a visible or not yet reported page is
     * left alone.
     */
    internal fun executionChanged() {
        if (pageHidden == true) publishExecution()
    }

    /**
     * True unless the page is reported hidden; a hidden page stays eligible only while
     * Claims.keepsExecution is true. An unreported (null) page counts as eligible.
     */
    internal fun executionEligible(): Boolean = pageHidden != true || Claims.keepsExecution

    /**
     * Shared by the field, frame, media and module events: each one marks input and is queued to
     * the owner, or runs directly followed by mainThreadTurned.
     */
    private fun field(block: () -> Unit) {
        val current = owner
        if (current != null) {
            current.input()
            current.call(block)
            return
        }
        block()
        mainThreadTurned()
    }

    fun fieldAction(id: Int, field: Int, action: Int) {
        field { Native.fieldAction(id, field, action) }
    }

    fun fieldComposing(id: Int, field: Int, active: Boolean, text: String) {
        field { Native.fieldComposing(id, field, active, text) }
    }

    /**
     * Uses ask rather than call, because the Int result must reach the caller.
     */
    fun fieldDrop(id: Int, x: Float, y: Float): Int {
        val current = owner
        if (current != null) {
            return current.ask { Native.fieldDrop(id, x, y) }
        }
        return Native.fieldDrop(id, x, y)
    }

    fun fieldEdited(id: Int, field: Int, start: Int, text: String, removed: Int, added: Int) {
        field { Native.fieldEdited(id, field, start, text, removed, added) }
    }

    fun fieldFocused(id: Int, field: Int, focused: Boolean) {
        field { Native.fieldFocused(id, field, focused) }
    }

    fun fieldInput(id: Int, field: Int, kind: Int) {
        field { Native.fieldInput(id, field, kind) }
    }

    fun fieldScrolled(id: Int, field: Int, x: Int, y: Int) {
        field { Native.fieldScrolled(id, field, x, y) }
    }

    fun fieldSelected(id: Int, field: Int, start: Int, end: Int) {
        field { Native.fieldSelected(id, field, start, end) }
    }

    /**
     * A library without Native.forma yields a JSON error instead of throwing. The lambda is built
     * once, so the owner path and the live direct path run the same guarded call.
     */
    fun forma(request: String): String {
        val call = {
            try {
                Native.forma(request)
            } catch (e: UnsatisfiedLinkError) {
                "{\"error\":\"no forma in this library\"}"
            }
        }
        val current = owner
        if (current != null) {
            return current.ask(call)
        }
        if (live) {
            return call()
        }
        return "{\"error\":\"no host\"}"
    }

    fun frameEvent(module: Int, frame: Int, kind: Int, handle: Long, name: String, data: String) {
        field { Native.frameEvent(module, frame, kind, handle, name, data) }
    }

    fun frameFocused(module: Int, frame: Int, kind: Int, handle: Long, focused: Boolean) {
        field { Native.frameFocused(module, frame, kind, handle, focused) }
    }

    fun frameLoaded(module: Int, frame: Int, kind: Int, handle: Long) {
        field { Native.frameLoaded(module, frame, kind, handle) }
    }

    fun frameMessage(module: Int, frame: Int, kind: Int, handle: Long, message: String) {
        field { Native.frameMessage(module, frame, kind, handle, message) }
    }

    fun hatchAct(id: Int, action: Int, data: String?): Long {
        val current = owner
        if (current != null) {
            current.input()
            return current.sync { Native.hatchAct(id, action, data) }
        }
        val result = Native.hatchAct(id, action, data)
        mainThreadTurned()
        return result
    }

    /**
     * Example: a first hidden(false) only records the state; a later hidden(false), or any
     * hidden(true), publishes through publishExecution.
     */
    fun hidden(hidden: Boolean) {
        val first = pageHidden == null
        pageHidden = hidden
        // A first report of a visible page needs no publishing.
        if (first && !hidden) return
        publishExecution()
    }

    /**
     * Records the page as hidden and captures eligibility now, then returns a block that reports
     * both to Native when the caller runs it. Because pageHidden is then non-null, a later
     * hidden(false) counts as a change and is published.
     */
    fun hiddenAtBoot(): () -> Unit {
        pageHidden = true
        val eligible = executionEligible()
        return { Native.hidden(true, eligible) }
    }

    /**
     * Waits for the owner's Boolean; without an owner, Native answers directly and
     * mainThreadTurned does not run.
     */
    fun hostedBack(started: Boolean): Boolean {
        val current = owner ?: return Native.hostedBack(started)
        return current.sync(false) { Native.hostedBack(started) }
    }

    /**
     * On the owner path, a library without Native.invoke yields -1. The direct path calls
     * Native.invoke as it is and follows up with mainThreadTurned.
     */
    fun invoke(request: String): Int {
        val current = owner
        if (current != null) {
            return current.sync {
                try {
                    Native.invoke(request)
                } catch (e: UnsatisfiedLinkError) {
                    -1
                }
            }
        }
        val result = Native.invoke(request)
        mainThreadTurned()
        return result
    }

    fun journal(entry: String) {
        val current = owner
        if (current != null) {
            current.hand(OwnerReplies.Handed.Journal(entry))
            return
        }
        Native.journal(entry)
    }

    /**
     * Same bounded wait as backProgress but with KEY_WAIT_MS; namedKey and pad follow the same
     * pattern.
     */
    fun key(code: Int, down: Boolean) {
        val current = owner
        if (current != null) {
            current.input()
            if (current.answer(KEY_WAIT_MS) { Native.key(code, down) }) answered()
            return
        }
        Native.key(code, down)
    }

    fun launch(target: String) {
        owner?.call { Native.launch(target) }
    }

    fun launchShare(target: String) {
        owner?.call { Native.launchShare(target) }
    }

    fun liftBegan(id: Int) {
        dragged { Native.liftBegan(id) }
    }

    fun liftEnded(id: Int, accepted: Boolean) {
        dragged { Native.liftEnded(id, accepted) }
    }

    /**
     * Runs the turned hook before BackgroundAudio.reconcileOnMain. Only direct paths call it, so
     * when an owner is set neither one runs from here.
     */
    private fun mainThreadTurned() {
        turned()
        BackgroundAudio.reconcileOnMain()
    }

    fun media(module: Int, frame: Int, kind: Int, handle: Long, name: String, state: String, data: String) {
        field { Native.media(module, frame, kind, handle, name, state, data) }
    }

    fun moduleEvent(module: Int, frame: Int, kind: Int, handle: Long, name: String, data: String) {
        field { Native.moduleEvent(module, frame, kind, handle, name, data) }
    }

    /**
     * The entries are evaluated inside the block, so with an owner they run only when the owner
     * reaches it. Null entries are skipped, and an empty result skips Native.moduleSizes: three
     * entries with one null send a two-element array, and all nulls send nothing.
     */
    fun moduleSizes(entries: Collection<() -> JSONArray?>) {
        field {
            val built = JSONArray()
            for (entry in entries) {
                entry()?.let { built.put(it) }
            }
            if (built.length() > 0) {
                Native.moduleSizes(built.toString())
            }
        }
    }

    fun namedKey(key: String, code: String, down: Boolean, repeat: Boolean, composing: Boolean) {
        val current = owner
        if (current != null) {
            current.input()
            if (current.answer(KEY_WAIT_MS) { Native.namedKey(key, code, down, repeat, composing) }) answered()
            return
        }
        Native.namedKey(key, code, down, repeat, composing)
    }

    fun open(url: String) {
        val current = owner
        if (current != null) {
            current.input()
            current.call { Native.open(url) }
            return
        }
        Native.open(url)
    }

    fun orientationApplied(orientation: String, locked: Boolean, reason: String?) {
        val current = owner
        if (current != null) {
            current.call { Native.orientationApplied(orientation, locked, reason) }
            return
        }
        Native.orientationApplied(orientation, locked, reason)
    }

    fun pad(index: Int, connected: Boolean, axes: FloatArray, time: Long) {
        val current = owner
        if (current != null) {
            current.input()
            if (current.answer(KEY_WAIT_MS) { Native.pad(index, connected, axes, time) }) answered()
            return
        }
        Native.pad(index, connected, axes, time)
    }

    fun picture(id: Int, bitmap: Bitmap?, error: String?) {
        val current = owner
        if (current != null) {
            current.call { Native.picture(id, bitmap, error) }
            return
        }
        Native.picture(id, bitmap, error)
    }

    fun pictureChanged(path: String, present: Boolean) {
        val current = owner
        if (current != null) {
            current.hand(OwnerReplies.Handed.Picture(path, present))
            return
        }
        Native.pictureChanged(path, present)
    }

    fun presence(json: String) {
        val current = owner
        if (current != null) {
            current.call { Native.presence(json) }
            return
        }
        Native.presence(json)
    }

    // Returns the call id from the owner's reply, or null when there is none.
    fun press(key: String, code: String, down: Boolean, repeat: Boolean, composing: Boolean): Long? {
        val current = owner ?: return null
        current.input()
        val reply: String? = current.sync { Native.press(key, code, down, repeat, composing) }
        // A reply that is not JSON, or that lacks "call", gives null; for the reply {"call":7}
        // this returns 7.
        return runCatching { JSONObject(reply) }.getOrNull()
            ?.takeIf { it.has("call") }
            ?.getLong("call")
    }

    /**
     * Always false when no owner is set.
     */
    fun pressLive(call: Long): Boolean {
        val current = owner
        if (current != null) {
            return current.sync(false) { Native.pressLive(call) }
        }
        return false
    }

    /**
     * Treats only a true pageHidden as hidden, so an unreported page is published as visible. The
     * owner path waits with sync, and the direct path follows up with mainThreadTurned.
     */
    private fun publishExecution() {
        val hidden = pageHidden == true
        val eligible = executionEligible()
        val current = owner
        if (current != null) {
            current.sync { Native.hidden(hidden, eligible) }
            return
        }
        Native.hidden(hidden, eligible)
        mainThreadTurned()
    }

    fun refuseModule(id: Int, name: String, reason: String?) {
        val current = owner
        if (current != null) {
            current.hand(OwnerReplies.Handed.Refused(id, name, reason))
            return
        }
        Native.refuseModule(id, name, reason)
    }

    /**
     * With an owner, the frame goes to owner.sensorFrame; otherwise mainThreadTurned is posted to
     * the main looper rather than run on this thread.
     */
    fun sensorFrame() {
        val current = owner
        if (current != null) {
            current.sensorFrame()
            return
        }
        sensorMain.post { mainThreadTurned() }
    }

    fun share(text: String) {
        val current = owner
        if (current != null) {
            current.input()
            current.call { Native.share(text) }
            return
        }
        Native.share(text)
    }

    /**
     * Like bar, action 2 is not marked as input; every other action is.
     */
    fun surface(id: Int, action: Int, x: Float, y: Float) {
        val current = owner
        if (current != null) {
            if (action != 2) current.input()
            val call = { Native.surface(id, action, x, y) }
            // With a back handoff armed, action 8 waits for the owner.
            if (action == 8 && backHandoff != null) {
                current.sync(block = call)
                return
            }
            current.call(call)
            return
        }
        Native.surface(id, action, x, y)
        mainThreadTurned()
    }

    /**
     * Queues an empty block so the owner turns once; does nothing when no owner is set.
     */
    fun wake() {
        owner?.call {}
    }

    // Adds the reader's sound output to a "state" reply.
    private fun withSoundState(request: String, reply: String): String {
        try {
            // Only "state" requests whose reply carries a "sounds" object are changed. The output
            // comes from the reader's soundState, or from SoundOutput.closedState when the reader
            // is unset or has been collected.
            if (JSONObject(request).optString("op") == "state") {
                val json = JSONObject(reply)
                val sounds = json.optJSONObject("sounds")
                if (sounds != null) {
                    val output = reader?.get()?.soundState() ?: SoundOutput.closedState()
                    sounds.put("output", output)
                    return json.toString()
                }
            }
        } catch (e: JSONException) {
        }
        // A JSONException from parsing either the request or the reply also ends here, leaving the
        // reply unchanged.
        return reply
    }
}
