/*
 * Gives one named extension its view of the host app. Storage roots and file lookups are resolved
 * through the native side, falling back to the cache directory. Permission checks are backed by a
 * private preferences file. Messages to the host are prefixed JSON strings sent through
 * Exact.changed. Asynchronous work reports back through callbacks: invocations are polled on the
 * main looper, wakes park their callback in ended under the wake id, and timers and activity
 * starts hand back a function that cancels them. The companion offers the activation helpers to
 * callers without an instance, plus the process-wide leaving hook.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * One extension's handle onto the host: storage roots, permissions,
 * activations, wakes and invocations, all scoped by the extension's name.
 */
class ExtensionContext internal constructor(
    /** The app-wide context. */
    val application: Context,

    private val name: String,
    private val configured: JSONObject? = null
) {
    /**
     * The configuration handed to this context, or else the one registered
     * for this extension.
     */
    val config: JSONObject by lazy { configured ?: Extensions.config(name) }
    /** Whether a host agent is driving this extension. */
    val agent: Boolean = try { Native.underAgent(name) } catch (e: UnsatisfiedLinkError) { false }
    /**
     * Fixed values; nothing in this class ever changes them.
     */
    val session: String = "1"
    val label: String = "main"
    var foreground = true
        internal set

    val credentials: CredentialSheets = Extensions.credentials

    val surfaces = ExtensionSurfaces()

    /**
     * Passes agent as a lambda rather than a value, but agent is fixed at construction, so the
     * lambda always yields the same answer.
     */
    val foregroundService = ForegroundServices(application, name) { agent }

    val pads = ExtensionPads(application)

    /** Callbacks of pending wakes, keyed by wake id. */
    internal val ended = HashMap<String, (String) -> Unit>()

    /**
     * Read from Extensions on every access and never cached here, as with the other getters below.
     */
    val resumed: Boolean get() = Extensions.resumedNow

    /** Private files root; falls back to the cache directory without the native side. */
    val data: File get() = root(0)

    /**
     * Each root asks Native.appRoot with its own index; without the native library, data, cache
     * and temporary all resolve to the same cache directory.
     */
    val cache: File get() = root(1)

    val temporary: File get() = root(2)

    val scratch: Boolean get() = Native.scratchStorage()

    val visible: Boolean get() = Extensions.visibleNow

    val development: Boolean get() = Setup.development

    val audioFocus: AudioFocus get() = AudioFocus

    val tracks: Tracks get() = Extensions.tracks

    /**
     * Only announces the expiry to the host; the callback stored in ended under this id stays
     * there.
     */
    fun expireWake(id: String) {
        changed("exact-wake-expired:" + JSONObject().put("extension", name).put("id", id))
    }

    fun activation(action: String, args: JSONArray, componentName: String? = null): Intent =
        Activations.intent(application, name, action, args, componentName)

    /**
     * Depends on activity, which is null when no activity is in front.
     */
    val orientation: Int get() = Extensions.angle(activity)

    /** Invokes a handler in the running session and polls for its result on the main thread. */
    fun invoke(handle: String, handler: String, args: JSONObject, callback: (JSONObject) -> Unit) {
        val request = JSONObject().put("extension", name).put("handle", handle).put("handler", handler)
            .put("args", args)
        // A missing native library counts as a negative id, so the caller gets the same
        // InvalidStateError reply as when no session runs.
        val intentId = try { Exact.invoke(request.toString()) } catch (e: UnsatisfiedLinkError) { -1 }
        if (intentId < 0) {
            callback(JSONObject().put("error", "InvalidStateError").put("message", "no session runs"))
            return
        }
        // Polling runs on the main looper, so a real result reaches callback on the main thread,
        // while the early error above is delivered on the caller's thread.
        val loop = Handler(Looper.getMainLooper())
        // lateinit lets the Runnable refer to itself so it can reschedule.
        lateinit var poll: Runnable
        poll = Runnable {
            // Native.invoked returns null until the result is ready; a missing library yields an
            // error JSON instead, which ends the loop.
            val result = try { Native.invoked(intentId) } catch (e: UnsatisfiedLinkError) { "{\"error\":\"InvalidStateError\"}" }
            // Rechecks every 16 milliseconds until a non-null result arrives; nothing else ends
            // the loop.
            if (result != null) callback(JSONObject(result))
            else loop.postDelayed(poll, 16L)
        }
        loop.post(poll)
    }

    /** Runs [callback] after [seconds] on the front activity's hatches; the result cancels it. */
    fun after(seconds: Double, callback: () -> Unit): () -> Unit {
        // hatches(true) is reached only when the front activity is an ExactActivity; otherwise
        // reader is null and the call throws.
        val reader = (activity as? ExactActivity)?.hatches(true)
        if (reader != null) {
            // seconds is passed in its string form, so 1.5 becomes "1.5".
            val ticket = reader.register(0, 6, seconds.toString(), Call.Fired(callback))
            return { ticket.stop() }
        }
        throw TrackError("InvalidStateError")
    }

    /** Asks for one permission and records when the user denied it for good. */
    fun askPermission(c: Cause, permission: String, callback: () -> Unit) {
        requestPermissions(c, arrayOf(permission)) { answer ->
            val activity = activity
            // The denial is recorded only when the permission came back in the answer, is still
            // not granted, and Android no longer offers a rationale; with no front activity,
            // nothing is recorded.
            if (answer.contains(permission) && permission(permission).state != "granted"
                    && activity != null && !activity.shouldShowRequestPermissionRationale(permission))
                application.getSharedPreferences("exact.permissions", Context.MODE_PRIVATE)
                    .edit().putBoolean(permission, true).apply()
            // callback runs whether or not anything was recorded and gets no result, so callers
            // read permission() afterwards.
            callback()
        }
    }

    fun requestPermissions(c: Cause, permissions: Array<String>, callback: (Set<String>) -> Unit) {
        // Without an app cause, no request is made and the callback gets an empty set, which
        // askPermission treats as nothing to record.
        if (!c.app) {
            callback(emptySet())
            return
        }
        Extensions.ask(permissions, callback)
    }

    fun permission(permission: String): PermissionState {
        val granted = application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        val preferences: SharedPreferences =
            application.getSharedPreferences("exact.permissions", Context.MODE_PRIVATE)
        // A grant clears an earlier recorded denial, so a user who later allows the permission is
        // no longer reported as denied.
        if (granted && preferences.getBoolean(permission, false)) {
            preferences.edit().remove(permission).apply()
        }
        val rationale = !granted && activity?.shouldShowRequestPermissionRationale(permission) == true
        // If not granted and the flag is stored, the result is ("denied", rationale, true). If not
        // granted and no flag is stored, it is ("prompt", rationale, false). If granted, it is
        // always ("granted", false, false).
        val denied = !granted && preferences.getBoolean(permission, false)
        return PermissionState(if (granted) "granted" else if (denied) "denied" else "prompt", rationale, denied)
    }

    fun changed(message: String) {
        Exact.changed(message)
    }

    fun changedPicture(url: String) {
        Exact.pictureChanged(url, false)
    }

    fun revokePicture(url: String) {
        Exact.pictureChanged(url, true)
    }

    fun contentUri(path: String): Uri? = with(Files) { application.uri(path) }

    /**
     * A path that resolves but does not exist yet passes both directory and file, since neither
     * isFile nor isDirectory is true for it.
     */
    fun directory(path: String): File? {
        val file = place(path)
        return if (file != null && !file.isFile) file else null
    }

    fun file(path: String): File? {
        val file = place(path)
        return if (file != null && !file.isDirectory) file else null
    }

    /**
     * Stricter than file: the path must also pass Files.regular.
     */
    fun fileToRead(path: String): File? {
        val file = place(path)
        return if (file != null && with(Files) { file.regular() }) file else null
    }

    fun emit(event: String, args: JSONArray) {
        Extensions.emit(name, event, args)
    }

    fun journal(entry: String) {
        Exact.journal(entry)
    }

    /** Asks the registered [leaving] hook; leaving is allowed when none is set. */
    fun leave(event: String, detail: String): Boolean = leaving?.let { it(event, detail) } ?: true

    fun log(message: String) {
        Log.i("exact", message)
    }

    fun now(): Double = Native.now()

    /** Reports the extension's state to the host; only while an agent drives it. */
    fun state(state: JSONObject) {
        if (agent) {
            changed("exact-state:" + JSONObject().put("extension", name).put("state", state))
        }
    }

    fun wake(event: String, args: JSONArray, id: String, callback: (String) -> Unit = {}) {
        // The callback is stored before the host is told, so a reply can find it by id; reusing an
        // id replaces the earlier callback.
        ended[id] = callback
        changed("exact-wake:" + JSONObject().put("extension", name).put("event", event).put("args", args).put("id", id))
    }

    // A refusal (no activity, or none visible) reaches onPaused only when an activity is there.
    fun whenResumed(onResumed: (Activity) -> Unit, onPaused: (Activity) -> Unit): () -> Unit =
        Extensions.whenResumed({ _: String -> activity?.let(onPaused) }, onResumed)

    fun startActivityForResult(intent: Intent, onResult: (Int, Intent?) -> Unit): () -> Unit =
        Extensions.start(intent, { _: String -> onResult(0, null) }, onResult).let { withdraw -> { withdraw(); Unit } }

    fun startIntentSenderForResult(sender: IntentSender, onResult: (Int, Intent?) -> Unit): () -> Unit =
        Extensions.start(sender, { _: String -> onResult(0, null) }, onResult).let { withdraw -> { withdraw(); Unit } }

    fun startActivityForResult(intent: Intent, onFailure: (String) -> Unit, onResult: (Int, Intent?) -> Unit): () -> Unit =
        Extensions.start(intent, onFailure, onResult).let { withdraw -> { withdraw(); Unit } }

    companion object {
        const val REPLY = "exact.reply"

        /** Hook consulted by [leave]. */
        @JvmStatic
        var leaving: ((String, String) -> Boolean)? = null

        @JvmStatic
        fun emitWhileVisible(event: String, id: String, args: JSONArray, blur: Int) {
            // The event is dropped, not queued, when nothing is visible.
            if (Extensions.visibleNow) Activations.emit(event, id, args, blur)
        }

        @JvmStatic
        fun activation(
            context: Context,
            extension: String,
            action: String,
            args: JSONArray,
            componentName: String? = null
        ): Intent =
            Activations.intent(context, extension, action, args, componentName)

        @JvmStatic
        fun action(
            context: Context,
            extension: String,
            action: String,
            args: JSONArray,
            requestCode: Int,
            extras: JSONObject,
            label: String,
            flags: Int
        ): Intent =
            Activations.action(context, extension, action, args, requestCode, extras, label, flags)

        @JvmStatic
        fun session(context: Context, alive: () -> Boolean = { true }, body: (ExtensionContext) -> Unit) {
            Headless.session(context, alive, body)
        }
    }

    val activity: Activity? get() = Extensions.front()

    /**
     * Native.appFile maps an extension path to an absolute one or null; a missing library also
     * gives null, which directory, file and fileToRead all return as no file.
     */
    private fun place(path: String): File? =
        try { Native.appFile(path)?.let { File(it) } } catch (e: UnsatisfiedLinkError) { null }

    /**
     * The id picks data (0), cache (1) or temporary (2); if the native side returns null or is
     * absent, application.cacheDir is used instead.
     */
    private fun root(id: Int): File = (try { Native.appRoot(id) } catch (e: UnsatisfiedLinkError) { null }
        ?: application.cacheDir.path).let { File(it) }
}
