/*
 * Creates the app's built-in extensions on demand from a generated roster and dispatches JSON
 * module calls to them, answering each request exactly once. It also forwards lifecycle,
 * display-rotation, permission, result and WebAuthn-field events to every extension made so far.
 * bind must run first, because it stores the application context, and no extension can be made
 * without it. Activity starts and resume-bound work wait while the activity is visible but not yet
 * resumed. resumed then launches them, and stopped without release fails them with AbortError.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.EditText
import exact.app.ExactExtensions
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Extensions {
    // The roster the app was built with, made on first use.
    private val written: ExtensionRoster? by lazy {
        // Built by reflection through the no-argument constructor, then cast to ExtensionRoster;
        // later reads use the `?.` forms, so a null here yields an empty roster.
        ExactExtensions::class.java.getDeclaredConstructor().newInstance() as ExtensionRoster
    }

    /**
     * Cache of created extensions keyed by roster name; only successful creations are stored, and
     * lifecycle broadcasts reach only these.
     */
    private val made = HashMap<String, ExactExtension>()

    val tracks = Tracks()

    var credentials = CredentialSheets()

    // The activity at the front, or null when there is none.
    internal var front: () -> Activity? = { Exact.reader?.get() }

    /**
     * The requester reports false when no activity is in front, so PermissionRequests can tell
     * that the request was never issued.
     */
    private val permissions = PermissionRequests { names, code ->
        val activity = front()
        if (activity == null) {
            false
        } else {
            @Suppress("UNCHECKED_CAST")
            activity.requestPermissions(names as Array<String>, code as Int)
            true
        }
    }

    /**
     * Read-only views of the lifecycle flags set by resumed/paused and started/stopped.
     */
    val resumedNow get() = foreground
    val visibleNow get() = visible

    @Volatile
    private var application: Context? = null

    // The last rotation the extensions were told about, in degrees.
    private var told = -1

    private val displays = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) {}
        override fun onDisplayRemoved(id: Int) {}
        // Every rotation change is compared with the last angle sent, so repeated display changes
        // at the same angle, or changes to other displays, do not re-notify extensions.
        override fun onDisplayChanged(id: Int) {
            val angle = angle(Exact.reader?.get())
            if (angle == told) return
            told = angle
            for (extension in made.values) extension.orientation(angle)
        }
    }

    /**
     * Sequence number for emitted events; it is pre-incremented, so the first event carries seq 1.
     */
    private var emitted = 0
    private var foreground = false
    /**
     * Count of launches, used only to derive request codes.
     */
    private var started = 0
    private var visible = false

    /**
     * Ordered, duplicate-free set of WebAuthn fields currently switched on; it is replayed to each
     * extension when the extension is made.
     */
    private val webauthn = LinkedHashSet<EditText>()

    /**
     * Maps a request code to the done callback of the start that used it; entries are removed when
     * the result arrives or the start throws.
     */
    private val results = HashMap<Int, (Int, Intent?) -> Unit>()

    // Starts and resumes held until the activity comes to the foreground.
    private val waiting = ArrayList<Start>()
    private val resumes = ArrayList<Resume>()

    // Request codes handed to started activities begin here.
    private const val RESULTS = 0x5000

    private val roster get() = written?.extensions ?: emptyMap()

    fun activityResult(request: Int, result: Int, data: Intent?) {
        // Removing before invoking means a result is delivered at most once, and an unknown code
        // is ignored.
        results.remove(request)?.invoke(result, data)
    }

    fun ask(names: Array<String>, answered: (Set<String>) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        permissions.ask(names) { granted -> answered(granted as Set<String>) }
    }

    fun permissionsResult(request: Int, names: Array<String>, grants: IntArray) {
        permissions.result(request, names, grants)
    }

    private fun launch(start: Start) {
        val activity = front()
        if (activity == null) {
            start.failed("InvalidStateError")
            return
        }
        // `%` binds tighter than `+`, so codes stay in 0x5000..0x5FFF: after 4097 launches,
        // started is 4097, 4097 % 4096 = 1, and the code is 0x5001.
        val id = RESULTS + started++ % 0x1000
        // Registered before go runs, so a result that arrives during the launch can still find its
        // callback.
        results[id] = start.done
        try {
            start.go(activity, id)
            return
        } catch (e: ActivityNotFoundException) {
            results.remove(id)
            start.failed("NotFoundError")
        } catch (e: SecurityException) {
            results.remove(id)
            start.failed("NotAllowedError")
        } catch (e: IntentSender.SendIntentException) {
            results.remove(id)
            start.failed("InvalidStateError")
        } catch (e: RuntimeException) {
            Log.w("exact", "an extension's activity did not start", e)
            results.remove(id)
            start.failed("UnknownError")
        }
    }

    // Returns a handle that withdraws the start while it still waits for the foreground.
    private fun start(start: Start): () -> Boolean {
        // A start needs an activity that is at least visible; if it is visible but not resumed,
        // the start waits for resumed().
        if (front() != null && visible) {
            if (foreground) {
                launch(start)
                return { false }
            }
            waiting.add(start)
            // The handle reports true only if the start was still queued and has now been
            // withdrawn.
            return { waiting.remove(start) }
        }
        start.failed("InvalidStateError")
        return { false }
    }

    /** Withdraws a start that still waits for the foreground; true if it was waiting. */
    @JvmStatic
    fun removeWaiting(start: Start): Boolean = waiting.remove(start)

    /** Withdraws work that still waits for resumed; true if it was waiting. */
    @JvmStatic
    fun removeResume(resume: Resume): Boolean = resumes.remove(resume)

    fun start(sender: IntentSender, failed: (String) -> Unit, done: (Int, Intent?) -> Unit): () -> Boolean =
        start(Start({ activity, code -> activity.startIntentSenderForResult(sender, code, null, 0, 0, 0) }, failed, done))

    fun start(intent: Intent, failed: (String) -> Unit, done: (Int, Intent?) -> Unit): () -> Boolean =
        start(Start({ activity, code -> activity.startActivityForResult(intent, code) }, failed, done))

    fun bind(context: Context) {
        val application = context.applicationContext
        // The display listener and the starting angle are set up only on the first bind; later
        // binds only refresh the helpers' context and re-announce the roster.
        if (this.application == null) {
            application.getSystemService(DisplayManager::class.java)
                ?.registerDisplayListener(displays, Handler(Looper.getMainLooper()))
            // An application context is not an Activity, so binding from one records angle 0.
            told = angle(context as? Activity)
            this.application = application
        }
        Presence.INSTANCE.`setApplication$canvas`(application)
        Activities.application = application
        AudioFocus.application = application
        // Tells Exact the roster's names, one per line, whenever the roster is not empty.
        if (roster.isNotEmpty()) Exact.bindExtensions(roster.keys.joinToString("\n"))
    }

    /**
     * Any rotation other than 90, 180 or 270, including no activity or no display, counts as 0.
     */
    fun angle(activity: Activity?): Int = when (activity?.display?.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    // The first extension in the roster that is an authenticator, or null.
    fun authenticator(): ExactAuthenticator? {
        // Walking the roster creates extensions as a side effect until one is found that
        // implements ExactAuthenticator.
        for (name in roster.keys) {
            val made = extension(name)
            if (made is ExactAuthenticator) return made
        }
        return null
    }

    internal fun call(request: Int, payload: String, session: ModuleSession? = ModuleSession.current) {
        // Guards report, refuse and the picture callback together, so the first reply wins and
        // later ones are dropped.
        val once = AtomicBoolean()
        val report: (JSONObject) -> Unit = { answer ->
            if (once.compareAndSet(false, true)) {
                try {
                    Exact.answer(request, ExactModuleKt.moduleReplyJson(answer))
                } catch (error: JSONException) {
                    // Here once is already set, so Exact.refuseModule is called directly instead
                    // of through refuse.
                    Exact.refuseModule(request, "Error", "the reply was not JSON")
                }
            }
        }

        fun refuse(name: String = "NotSupportedError", message: String? = null) {
            if (once.compareAndSet(false, true)) Exact.refuseModule(request, name, message)
        }

        fun failed(error: Exception) {
            Log.e("exact", "extension call $request: $error")
            refuse("Error", error.message)
        }

        val args = try {
            JSONObject(payload)
        } catch (error: JSONException) {
            refuse(message = error.message)
            return
        }

        // A size in pixels must be a whole number.
        fun pixels(name: String): Int? {
            // optDouble gives NaN for a missing key, and NaN never equals itself, so a missing
            // size is rejected; 12.5 becomes 12, and 12.0 != 12.5, so it is rejected too.
            val value = args.optDouble(name)
            val number = value.toInt()
            return number.takeIf { it.toDouble() == value }
        }

        fun call(extension: ExactExtension, method: String, cause: Cause) {
            try {
                // A missing "args" object is passed as an empty JSONObject; any exception thrown
                // synchronously becomes an "Error" refusal.
                extension.later(method, args.optJSONObject("args") ?: JSONObject(), args.opt("preferred"), cause) { answer -> report(answer as JSONObject) }
            } catch (error: Exception) {
                failed(error)
            }
        }

        try {
            // A payload with no "extension" key is meant for the module session, and it is refused
            // when there is no session.
            if (!args.has("extension")) {
                if (session == null) {
                    refuse()
                    return
                }
                session.later(request, args)
                return
            }
            val name = args.opt("extension") as? String
            if (name == null) {
                refuse()
                return
            }
            // Every created extension is clocked before each extension call, including before the
            // target is looked up.
            clock()
            val extension = extension(name)
            if (extension == null) {
                refuse()
                return
            }
            // An explicit JSON null counts as absent, but any other non-string value refuses the
            // call.
            val source = args.opt("source").takeUnless { it === JSONObject.NULL }
            val send = args.opt("send").takeUnless { it === JSONObject.NULL }
            if (source != null && source !is String || send != null && send !is String) {
                refuse()
                return
            }
            // An empty source falls back to send; for source "" and send "x", the method is "x".
            val method = (source as? String)?.takeIf { it.isNotEmpty() } ?: send as? String
            val release = args.opt("release") as? String

            // The keys are checked in a fixed order (view, surface with displayed, picture,
            // release, then the method-less controls), and the first match decides the whole call.
            if (args.has("view")) {
                val view = args.opt("view") as? String
                if (view == null) {
                    refuse()
                    return
                }
                val cause = Cause.of(args)
                // A view message may carry both displayed and bound; both are applied before the
                // single empty reply.
                if (args.has("displayed")) {
                    val viewSession = extension.context.session
                    val displayed = args.opt("displayed") as? Boolean
                    if (displayed == null) {
                        refuse()
                        return
                    }
                    extension.displayed(viewSession, view, displayed, cause)
                }
                if (args.has("bound")) {
                    val viewSession = extension.context.session
                    val bound = args.opt("bound") as? String
                    if (bound == null) {
                        refuse()
                        return
                    }
                    extension.bound(viewSession, view, bound, args.opt("value"), cause)
                }
                report(JSONObject())
                return
            }

            if (args.has("surface") && args.has("displayed")) {
                val surface = args.opt("surface") as? String
                if (surface == null) {
                    refuse()
                    return
                }
                val displayed = args.opt("displayed") as? Boolean
                if (displayed == null) {
                    refuse()
                    return
                }
                extension.displayed(surface, displayed, Cause.of(args))
                report(JSONObject())
                return
            }

            if (args.has("picture")) {
                val picture = args.opt("picture") as? String
                if (picture == null) {
                    refuse()
                    return
                }
                val width = pixels("width")
                if (width == null) {
                    refuse()
                    return
                }
                val height = pixels("height")
                if (height == null) {
                    refuse()
                    return
                }
                // The fit defaults to "fill"; the callback answers through Exact.picture rather
                // than report, still guarded by once.
                extension.picture(picture, width, height, args.optString("fit", "fill"), args.optBoolean("owned")) { painted, failure ->
                    val bitmap = painted as Bitmap?
                    val error = failure as String?
                    if (once.compareAndSet(false, true)) {
                        val converted = bitmap?.let { software(it) }
                        // A failed conversion counts as an error even when the extension gave
                        // none, falling back to "UnknownError".
                        Exact.picture(request, converted, if (converted == null) error ?: "UnknownError" else null)
                    }
                    Unit
                }
                return
            }

            if (!release.isNullOrEmpty()) {
                val releaseArgs = args.optJSONObject("args")
                // Release arguments are passed only when "args" is an object; otherwise the
                // one-argument overload is used.
                if (releaseArgs != null) {
                    extension.release(release, releaseArgs)
                } else {
                    extension.release(release)
                }
                report(JSONObject())
                return
            }

            if (method.isNullOrEmpty()) {
                if (args.has("preferred")) {
                    val preferred = args.optJSONObject("preferred")
                    if (preferred == null) {
                        refuse()
                        return
                    }
                    val granted = args.optJSONObject("permissions")
                    // Permissions are applied before preferences, so the extension sees the grants
                    // first.
                    if (granted != null) extension.permissions(granted)
                    extension.preferred(preferred)
                    report(JSONObject())
                    return
                }
                if (args.has("cancel")) {
                    val cancel = args.opt("cancel")
                    // JSONObject parses small numbers as Int and larger ones as Long; any Int is
                    // accepted as it is.
                    if (cancel !is Int) {
                        if (cancel !is Long) {
                            refuse()
                            return
                        }
                        // Only values that fit in an unsigned 32-bit id are accepted.
                        if (0L > cancel || cancel >= 4294967296L) {
                            refuse()
                            return
                        }
                    }
                    // An accepted Long wraps into the signed Int range: 4294967295 becomes -1.
                    extension.cancel((cancel as Number).toInt())
                    report(JSONObject())
                    return
                }
                if (args.has("dispose")) {
                    val dispose = args.optJSONArray("dispose")
                    if (dispose == null) {
                        refuse()
                        return
                    }
                    val handles = (0 until dispose.length()).map { index ->
                        dispose.opt(index) as? String ?: run {
                            refuse()
                            return
                        }
                    }
                    extension.dispose(handles)
                    report(JSONObject())
                    return
                }
                if (args.has("woke")) {
                    val woke = args.opt("woke") as? String
                    if (woke == null) {
                        refuse()
                        return
                    }
                    var outcome = args.optString("outcome", "completed")
                    // A completion reported while the app is not visible becomes "expired" unless
                    // Exact.drainStore() returns true.
                    if (outcome == "completed" && !visible && !Exact.drainStore()) {
                        outcome = "expired"
                    }
                    // The waiting ended callback is removed before the extension hears of the
                    // wake, so it runs at most once.
                    extension.context.ended.remove(woke)?.invoke(outcome)
                    extension.woke(woke, outcome)
                    report(JSONObject())
                    return
                }
                if (args.has("foreground")) {
                    val shown = args.opt("foreground") as? Boolean
                    if (shown != null) {
                        // The flag is stored on the context before the extension is told, so the
                        // extension's handler already sees the new value.
                        extension.context.foreground = shown
                        extension.foreground(shown)
                        report(JSONObject())
                        return
                    }
                    refuse()
                    return
                }
                refuse()
                return
            }

            val cause = Cause.of(args)
            val admit = args.optJSONObject("admit")
            if (admit == null) {
                call(extension, method, cause)
                return
            }
            val status = admit.opt("status") as? String
            if (status == null) {
                refuse()
                return
            }
            val field = admit.opt("field") as? String
            if (field == null) {
                refuse()
                return
            }
            // Ask the extension for the permission state first; the call goes on only once granted.
            extension.later(status, JSONObject(), null, cause) { reply ->
                val profile = reply as JSONObject
                val value = profile.opt(field) as? String
                // Only a non-empty state other than "prompt" or "denied" lets the call go on; a
                // missing field counts as not granted.
                if (!value.isNullOrEmpty() && value != "prompt" && value != "denied") {
                    call(extension, method, cause)
                } else {
                    val denied = admit.optString("denied")
                    val rejection = JSONObject()
                        .put("error", denied.ifEmpty { "NotAllowedError" })
                        .put("message", "person-required")
                    report(rejection)
                }
            }
        } catch (error: Exception) {
            // Errors thrown while dispatching become one "Error" refusal; if a reply was already
            // sent, once drops it.
            failed(error)
        }
    }

    fun clock() {
        // Iterates over a copy, so an extension created during a clock call does not disturb the
        // loop.
        for (extension in made.values.toList()) extension.clock()
    }

    /**
     * Each call parses the stored config text again, so callers get a fresh object; names with no
     * entry give an empty one.
     */
    fun config(name: String): JSONObject = written?.config?.get(name)?.let { JSONObject(it) } ?: JSONObject()

    @Throws(JSONException::class)
    fun emit(extension: String, event: String, args: JSONArray) {
        Exact.changed(
            "exact-event:" + JSONObject().put("extension", extension).put("event", event).put("args", args).put("seq", ++emitted)
        )
    }

    /**
     * Creates every extension listed to start at load; with no roster this does nothing.
     */
    fun firstFrame() = written?.startAtLoad?.forEach { name -> extension(name) } ?: Unit

    fun paused() {
        foreground = false
        // Pending permission requests are told about the pause before the extensions are.
        permissions.paused()
        for (extension in made.values) extension.paused()
    }

    fun resumed() {
        foreground = true
        credentials.resumed()
        // Queued work is copied and cleared before it runs, so anything queued while it runs waits
        // for the next resume.
        val pending = waiting.toList()
        waiting.clear()
        for (start in pending) launch(start)
        val delayed = resumes.toList()
        resumes.clear()
        for (resume in delayed) {
            val activity = front()
            // The activity is read again for each resume, since an earlier one may have moved it
            // away.
            if (activity == null) resume.failed("InvalidStateError")
            else resume.go(activity)
        }
        permissions.resumed()
        for (extension in made.values) extension.resumed()
    }

    fun started() {
        visible = true
        credentials.advance()
    }

    fun stopped(released: Boolean) {
        visible = false
        // A stop that keeps the activity keeps nothing queued: every waiting start and resume
        // fails with AbortError.
        if (!released) {
            val pending = waiting.toList()
            waiting.clear()
            for (start in pending) start.failed("AbortError")
            val stale = resumes.toList()
            resumes.clear()
            for (resume in stale) resume.failed("AbortError")
        }
    }

    fun sync(args: JSONObject): String {
        val name = args.getString("extension")
        // The roster entry itself, not a made extension, must be a SynchronousExtension; its read
        // gets the application context.
        val extension = roster[name] as? SynchronousExtension
        val application = application
        val value = (if (application != null && extension != null) extension.read?.invoke(application, args) else null)
            ?: JSONObject().put("error", "NotSupportedError")
        // The "=" prefix marks an answer returned directly, unlike the asynchronous replies from
        // call.
        return "=" + ExactModuleKt.moduleReplyJson(value)
    }

    fun webauthnField(text: EditText, on: Boolean) {
        // Turning on a field that is already on, or off one that is not, changes nothing and is
        // not broadcast.
        val changed = if (on) webauthn.add(text) else webauthn.remove(text)
        if (!changed) return
        for (extension in made.values) extension.webauthnField(text, on)
    }

    fun whenResumed(failed: (String) -> Unit, later: (Activity) -> Unit): () -> Unit {
        val activity = front()
        // Like start: no activity, or an activity that is not visible, fails at once with
        // InvalidStateError.
        if (activity == null || !visible) {
            failed("InvalidStateError")
            return {}
        }
        if (foreground) {
            later(activity)
            return {}
        }
        val pending = Resume(failed, later)
        resumes.add(pending)
        // The handle withdraws the work only while it is still queued; afterwards it does nothing.
        return { resumes.remove(pending) }
    }

    fun withViews(modules: Map<String, NativeModule>): Map<String, NativeModule> {
        val views = written?.views ?: emptyMap()
        if (views.isEmpty()) return modules
        // Each view tag becomes a module backed by the named extension; on a key clash the
        // packaged view replaces the given module.
        val packaged = views.mapValues { (tag, name) -> PackageView(tag, name) }
        val merged = LinkedHashMap<String, NativeModule>(modules)
        merged.putAll(packaged)
        return merged
    }

    /**
     * Creation fails without caching when there is no roster entry, when bind has not run, or when
     * the factory returns null, so a later call tries again.
     */
    private fun extension(name: String): ExactExtension? {
        made[name]?.let { return it }
        val make = roster[name] ?: return null
        val context = application ?: return null
        val extension = make(ExtensionContext(context, name)) ?: return null
        made[name] = extension
        // A new extension is shown every WebAuthn field already on, so it matches the ones made
        // earlier.
        for (text in webauthn) extension.webauthnField(text, true)
        return extension
    }

    // A picture handed on must be a software ARGB_8888 bitmap in sRGB.
    private fun software(bitmap: Bitmap): Bitmap? {
        val srgb = ColorSpace.get(ColorSpace.Named.SRGB)
        // A hardware bitmap is first copied into memory as ARGB_8888; if the copy fails, the
        // result is null and the picture reports an error.
        val converted = if (bitmap.config == Bitmap.Config.HARDWARE) bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return null else bitmap
        // A bitmap with no color space is accepted as it is; any other config or color space is
        // redrawn into a new mutable sRGB ARGB_8888 bitmap.
        if (converted.config != Bitmap.Config.ARGB_8888 || converted.colorSpace != null && converted.colorSpace != srgb) {
            val out = Bitmap.createBitmap(converted.width, converted.height, Bitmap.Config.ARGB_8888, true, srgb)
            Canvas(out).drawBitmap(converted, 0f, 0f, null)
            return out
        }
        return converted
    }

    /**
     * Native view module that hands creation and every later view call to the named extension,
     * looked up again on each call.
     */
    class PackageView(val tag: String, val name: String) : NativeModule {
        /**
         * Event sinks keyed by view; they are registered by events() after create, so events fired
         * before that are dropped.
         */
        private val emits = HashMap<View, (String, String) -> Unit>()

        override fun create(context: Context, props: JSONObject, id: Int): View {
            val extension = Extensions.extension(name) ?: throw IllegalStateException("no extension $name for $tag")
            // lateinit is needed because the event lambda refers to the view that the same call
            // returns.
            lateinit var made: View
            made = extension.view(tag, extension.context.session, id.toString(), context, props) { event, detail ->
                emits[made]?.invoke(event as String, detail as String)
            }
            return made
        }

        /**
         * Views created without an id use id 0.
         */
        override fun create(context: Context, props: JSONObject): View = create(context, props, 0)

        override fun destroy(view: View) {
            // The sink is dropped before the extension destroys the view, so no later event
            // reaches it.
            emits.remove(view)
            Extensions.extension(name)?.destroyView(view)
        }

        /**
         * A view whose extension cannot be found reports 0 drag axes.
         */
        override fun dragAxes(view: View): Int = Extensions.extension(name)?.dragAxes(view) ?: 0

        override fun events(view: View, emit: (String, String) -> Unit) {
            emits[view] = emit
        }

        override fun lifecycle(view: View, lifecycle: ViewLifecycle, state: Bundle?) {
            Extensions.extension(name)?.viewLifecycle(view, lifecycle, state)
        }

        override fun sizing(view: View, sizing: NativeViewSizing) {
            Extensions.extension(name)?.sizing(view, sizing)
        }

        override fun update(view: View, props: JSONObject) {
            Extensions.extension(name)?.update(view, props)
        }
    }

    /**
     * Work held by whenResumed until the activity is resumed.
     */
    class Resume(val failed: (String) -> Unit, val go: (Activity) -> Unit)

    /**
     * An activity start waiting for a request code: go launches it, failed gets an error name, and
     * done gets the result.
     */
    class Start(val go: (Activity, Int) -> Unit, val failed: (String) -> Unit, val done: (Int, Intent?) -> Unit)
}
