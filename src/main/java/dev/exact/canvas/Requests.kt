/*
 * Decodes the engine's packed request stream and turns each request into Android platform calls,
 * answering requests through `Exact.answer` where an answer is owed. Each record is three header
 * words (kind, id, payload length) followed by its payload, and strings inside a payload use the
 * length-prefixed word packing `string` reads. `perform` serves a live window, and `detached`
 * serves the same stream once the window is gone. Shares, pickers, the haptic source and the sound
 * engine keep state between calls. The activity's `foreground`, `paused`, `resumed` and `destroy`
 * calls keep that state in step, and `destroy` answers anything still pending with `null`.
 */
package dev.exact.canvas

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.system.Os
import android.util.Log
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import androidx.core.content.ContextCompat
import java.util.Locale
import org.json.JSONObject

// The caller's half: turns requests out of the engine into the
// platform calls that need an Android `Context`.
internal class Requests(private val activity: ExactActivity) {

    companion object {
        private const val TAG = "exact"

        // The request kinds the engine sends.
        const val OPEN = 1
        const val HAPTIC = 2
        const val COPY = 3
        const val SHARE = 4
        const val BACK = 5
        const val KEYBOARD = 6
        const val SURFACE = 7
        const val KEEP_SCREEN_ON = 8
        const val PICK = 9
        const val HATCH = 10
        const val MODULE = 11
        const val PRESENCE = 12
        const val ORIENTATION = 13
        const val PAD_INPUT = 14
        const val SURFACE_HAPTIC = 15
        const val SOUND = 16
        const val AUTH = 17
        // Ends the auth session an `AUTH` request opened.
        const val AUTH_END = 19
        const val FILES = 18
        // The app's assets moved: the sound engine and the activity
        // re-read them.
        const val ASSETS = 20
        const val ACTIVITY = 24
        const val WINDOW_TITLE = 22
        const val DRAG = 23
        // Picture-in-picture for the video whose allocation follows;
        // a request with nothing after it asks with no target.
        const val VIDEO_PICTURE = 25

        // How long after resuming a share the chooser has not
        // answered counts as dismissed.
        private const val DISMISSED_MS = 500L

        // The extra that carries a share's request id.
        private const val ID = "id"

        // Decodes a string at `index`: its length in bytes, then
        // that many bytes packed into words, little-endian. Returns
        // the string and the index just past it.
        internal fun string(ints: IntArray, index: Int): Pair<String, Int> {
            // Byte `i` sits in word `i / 4`, shifted right by `8 * (i % 4)`; with length 5, bytes
            // 0–3 fill the first word and byte 4 is the low byte of the second.
            val length = ints[index]
            val bytes = ByteArray(length) { i ->
                (ints[index + 1 + i / 4] ushr (8 * (i % 4))).toByte()
            }
            // Rounds the byte count up to whole words: length 5 spans `(5 + 3) / 4 = 2` words, so
            // the result is `index + 3`; length 0 yields `index + 1`.
            val end = index + 1 + ((length + 3) / 4)
            return String(bytes, Charsets.UTF_8) to end
        }

        // The requests of a window that is gone: each answered, or
        // carried out where it needs no window.
        fun detached(ints: IntArray, session: ModuleSession? = ModuleSession.current) {
            // Each record is kind, id and payload length, then the payload; the loop stops once
            // fewer than three header words remain.
            var i = 0
            while (i + 3 <= ints.size) {
                val kind = ints[i]
                val id = ints[i + 1]
                val start = i + 3
                val end = start + ints[i + 2]
                // A record whose payload runs past the array ends the walk, and it and everything
                // after it go unhandled.
                if (end > ints.size) break
                when (kind) {
                    // There is no activity to start the intent from, so an open always fails here.
                    OPEN -> Exact.answer(id, "failed")
                    MODULE -> Extensions.call(id, string(ints, start).first, session)
                    PRESENCE -> Presence.INSTANCE.check(string(ints, start).first)
                    ACTIVITY -> Activities.request(string(ints, start).first)
                    // Only a request naming a target hears an error; one with an empty payload is
                    // dropped.
                    VIDEO_PICTURE -> if (end != start) {
                        pictureTarget(ints, start).tell("pictureinpictureerror", "activity unavailable", "")
                    }
                    AUTH -> Exact.answer(id, "cancelled")
                    FILES -> Exact.answer(id, "file picker: activity unavailable")
                    AUTH_END -> Auth.end(ints[start])
                }
                // Kinds not listed above are skipped without an answer; the walk resumes at the
                // next record header.
                i = end
            }
        }

        // The allocation a picture-in-picture request names: three
        // ints, then a 64-bit value split low word first.
        private fun pictureTarget(ints: IntArray, index: Int): MediaAllocation =
            MediaAllocation(
                ints[index],
                ints[index + 1],
                ints[index + 2],
                (ints[index + 3].toLong() and 0xffffffffL) or (ints[index + 4].toLong() shl 32),
            )

        // Builds the intent a `SHARE` performs: `SEND` for text or
        // one file, `SEND_MULTIPLE` for several. The subject travels
        // as both `EXTRA_SUBJECT` and `EXTRA_TITLE`. An empty `files`
        // is the text-only share.
        internal fun sendIntent(
            subject: String?,
            text: String,
            files: List<Pair<Uri, String>>,
        ): Intent {
            // More than one file selects `SEND_MULTIPLE`; a single file or none uses `SEND`.
            val many = files.size > 1
            val intent = Intent(
                if (many) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND,
            ).setType("text/plain")
            // `EXTRA_TEXT` is put whenever there are no files, so a text-only share carries it
            // even when the text is empty.
            if (text.isNotEmpty() || files.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, text)
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TITLE, subject)
            }
            if (files.isNotEmpty()) {
                val streams = ArrayList(files.map { (uri, _) -> uri })
                // The narrowest type that contains every entry: one
                // entry's own; several of one top-level type, that
                // type with a wildcard; otherwise `*/*`.
                val types = files.map { (_, type) -> type }.distinct()
                val heads = types.map { it.substringBefore('/') }.toSet()
                intent.setType(
                    when {
                        // `types` is already distinct, so two files of one type still give that
                        // exact type.
                        types.size == 1 -> types[0]
                        heads.size == 1 -> "${heads.single()}/*"
                        else -> "*/*"
                    },
                )
                // `SEND_MULTIPLE` takes the streams as a list extra, while `SEND` takes the single
                // URI.
                if (many) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, streams[0])
                }
                // Every stream on the clip, not just the first.
                intent.clipData = ClipData(
                    ClipDescription(null, types.toTypedArray()),
                    ClipData.Item(streams[0]),
                ).also { clip -> streams.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
                // The target reads the streams only through a grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            return intent
        }
    }

    // The window's own title: what `WINDOW_TITLE` with no string
    // restores.
    private val appTitle: CharSequence = activity.title

    // What a `BACK` request calls.
    var back: (Boolean) -> Unit = {}

    // Whether the share receiver is registered.
    private var listening = false

    // The haptic source, built on the first demand for it.
    private var haptics: SurfaceHaptics? = null

    // The sound engine, built on the first `SOUND` demand that
    // carries an op of kind 1; apps that never play a sound never
    // construct one.
    private var sound: SoundOutput? = null

    // Whether the window is in the foreground; a sound engine built
    // later starts from it.
    private var foreground = true

    // Whether the app takes pad input.
    var padInput = false
        private set

    // The view's surfaces.
    var surfaces: Surfaces? = null

    // The live view.
    var view: ExactView? = null

    // Whether the window is paused; surface haptics built meanwhile
    // start suspended.
    private var paused = false

    // `EXACT_LOG_REQUESTS=1`: every request the engine sends
    // reaches the log with its id and kind.
    private val log = Os.getenv("EXACT_LOG_REQUESTS") == "1"

    // Shares the chooser has yet to answer. The window's end
    // answers each still here `null`.
    private val sharing = HashSet<Int>()

    /**
     * Hands the string decoder to `Orientation` so it can read string fields in its own payload.
     */
    private val orientation = Orientation(activity) { ints, index -> string(ints, index) }

    // Pickers in flight, each with what takes its showing back.
    private val picking = HashMap<Int, () -> Unit>()

    /**
     * The clipboard entry is labelled with the window's own title, not the current one.
     */
    private fun copy(text: String) {
        AgentClipboard.copy(activity, appTitle, text)
        if (log) Log.i(TAG, "copied ${text.length} characters")
    }

    /**
     * Checks run in this order, each refusal reported through `lift`: no view, nothing the clip
     * can carry, then the app's own drag, and last the service drag, which is refused while the
     * window's previous drag has not ended.
     */
    private fun drag(ints: IntArray, index: Int) {
        val ask = DragOut.read(ints, index)
        val lift = DragOut.Lift(ask.lift, activity)
        val view = this.view
        if (view == null) {
            DragOut.refused(lift, "drag: not begun: the window has no view to drag from")
            return
        }
        val data = DragOut.clip(activity, ask.text, ask.url, ask.files)
        if (data == null) {
            DragOut.refused(lift, "drag: nothing to drag: the node carries no text, no URL and no file the app has")
            return
        }
        if (!ask.service) {
            DragOut.start(activity, view, ask.box, ask.finger, data, lift) { activity.windowDragging }
            return
        }
        if (activity.windowDragging) {
            DragOut.refused(lift, "drag: not begun: the window has yet to hear the end of the drag before it")
            return
        }
        // A service drag goes through `activity.access` with service flags for this SDK, and a
        // `false` return counts as refused.
        if (!activity.access.drag(ask.node, data, DragOut.flags(true, Build.VERSION.SDK_INT), lift)) {
            DragOut.refused(
                lift,
                "drag: the platform began no drag for the service: another drag is under way, or the node is gone",
            )
        }
    }

    // A file picker: whether it takes several, then the types it
    // offers.
    private fun files(id: Int, ints: IntArray, index: Int) {
        // In the payload, the word at `index + 1` is the several-files flag and `index + 2` is the
        // type count, followed by that many strings; the word at `index` is not read here.
        var at = index + 3
        val count = ints[index + 2]
        val types = ArrayList<String>(count)
        for (n in 0 until count) {
            val (type, next) = string(ints, at)
            at = next
            types.add(type)
        }
        // The fallback notice is not an answer: the document picker answers the request once.
        FilePicker.show(activity, types, ints[index + 1] != 0) { answer ->
            if (answer != FilePicker.FALLBACK) Exact.answer(id, answer)
        }
    }

    // Plays the haptic feedback an app asked for.
    private fun haptic(kind: Int) {
        // Kinds 3 and 6 share a constant, as do 8 and 9; SDK 34 and up ticks with `SEGMENT_TICK`,
        // older ones with `CLOCK_TICK`; any other kind returns with no feedback.
        val constant = when (kind) {
            1 ->
                if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_TICK
                else HapticFeedbackConstants.CLOCK_TICK
            2 -> HapticFeedbackConstants.CONTEXT_CLICK
            3, 6 -> HapticFeedbackConstants.VIRTUAL_KEY
            4 -> HapticFeedbackConstants.LONG_PRESS
            5 -> HapticFeedbackConstants.TEXT_HANDLE_MOVE
            7 -> HapticFeedbackConstants.CONFIRM
            8, 9 -> HapticFeedbackConstants.REJECT
            else -> return
        }
        // `ok` is `null` when no view is attached, and then nothing is played.
        val ok = view?.performHapticFeedback(constant)
        if (log) Log.i(TAG, "haptic $kind: performHapticFeedback($constant) = $ok")
    }

    // The broadcast a chooser sends once the user picked a target.
    private val shared = activity.packageName + ".exact.SHARED"

    // Hears that the user chose a target for a share.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0; only an id still in `sharing` is answered, so a
            // broadcast arriving after the share was answered `dismissed` or `null` is ignored.
            val id = intent.getIntExtra(ID, 0)
            if (sharing.remove(id)) Exact.answer(id, "shared")
        }
    }

    // Registers the share receiver, once.
    private fun listen() {
        if (listening) return
        // The receiver is not exported, and the share's pending intent is also addressed to this
        // package.
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(shared), ContextCompat.RECEIVER_NOT_EXPORTED)
        listening = true
    }

    private fun open(url: String) {
        // A URL with no scheme falls to the last branch and is opened with `ACTION_VIEW`.
        val uri = Uri.parse(url).normalizeScheme()
        val intent = when (uri.scheme?.lowercase(Locale.ROOT)) {
            "mailto", "sms" -> Intent(Intent.ACTION_SENDTO, uri)
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            "http", "https" -> Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            "app-settings" -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null),
            )
            else -> Intent(Intent.ACTION_VIEW, uri)
        }
        // A target the platform cannot resolve throws here, and `perform` answers that `OPEN` with
        // `failed`.
        activity.startActivity(intent)
    }

    // Shows a picker: the hatch's own, where it has one, else the
    // activity's. A picker that throws is answered `null`.
    private fun pick(id: Int, ints: IntArray, index: Int) {
        // The payload holds the hatch number, then five strings, then the limit (0 means none),
        // then the option code: 0 means `null`, 2 means `true`, any other value means `false`.
        val hatch = ints[index]
        val (name, afterName) = string(ints, index + 1)
        val (title, afterTitle) = string(ints, afterName)
        val (value, afterValue) = string(ints, afterTitle)
        val (min, afterMin) = string(ints, afterValue)
        val (max, afterMax) = string(ints, afterMin)
        val limit = ints[afterMax].takeIf { it != 0 }
        val optionCode = ints[afterMax + 1]
        val option = if (optionCode == 0) null else optionCode == 2
        val picker = ExactPicker(name, title, value, min, max, limit, option)
        // The hatch sees the picker before `picker.show` is read below.
        activity.hatches()?.picker(hatch, picker)
        // The placeholder is in place before the picker shows, so an answer that arrives during
        // `show` finds the entry and removes it.
        picking[id] = {}
        // Only the first result answers: later ones find the entry already removed.
        val answer: (String?) -> Unit = { result ->
            if (picking.remove(id) != null) Exact.answer(id, result)
        }
        val requested = SystemClock.uptimeMillis()
        val touched = Exact.touched
        // Only when logging is on does it log the delay from the request, and from the last touch,
        // to the picker's first frame.
        val shown: () -> Unit = {
            if (log) {
                Choreographer.getInstance().postFrameCallback {
                    val now = SystemClock.uptimeMillis()
                    Log.i(
                        TAG,
                        "picker $name: its first frame ${now - requested} ms after the request, " +
                            "${now - touched} after the touch",
                    )
                }
            }
        }
        val show = picker.show
        try {
            val dismiss: () -> Unit
            if (show != null) {
                show(answer)
                dismiss = {}
            } else {
                dismiss = activity.pickers.show(activity, picker, shown, answer)
            }
            // If the picker already answered during `show`, its entry stays gone instead of being
            // re-added.
            if (picking.containsKey(id)) picking[id] = dismiss
        } catch (e: Exception) {
            Log.e(TAG, "picker $name: $e")
            // Answering `null` also removes the picker's entry from `picking`.
            answer(null)
        }
    }

    private fun share(id: Int, ints: IntArray, index: Int, end: Int) {
        // `parts` selects what is sent: bit 1 the subject, 2 the text, 4 the URL. All three
        // strings are decoded either way; with `parts` = 6 the body is `text + " " + url` and no
        // subject is set.
        val parts = ints[index]
        val (subject, afterSubject) = string(ints, index + 1)
        val (text, afterText) = string(ints, afterSubject)
        val (url, afterUrl) = string(ints, afterText)
        var at = afterUrl
        val files = ArrayList<Pair<Uri, String>>()
        // Whatever follows the URL, up to the record's end, is a list of file paths.
        while (at < end) {
            val (path, next) = string(ints, at)
            at = next
            val uri = with(Files) { activity.uri(path) }
            if (uri == null) {
                // One unreadable path answers the request and aborts the whole share, so no
                // chooser opens.
                Exact.answer(id, "$path could not be read: the app has no such file; write it before sharing it")
                return
            }
            files.add(uri to with(Files) { path.type() })
        }
        val body = listOfNotNull(
            if (parts and 2 == 0) null else text,
            if (parts and 4 == 0) null else url,
        ).joinToString(" ")
        val intent = sendIntent(if (parts and 1 == 0) null else subject, body, files)
        // The request code is the share id, so each share gets its own pending intent, carrying
        // its id in the extra.
        val broadcast = PendingIntent.getBroadcast(
            activity,
            id,
            Intent(shared).setPackage(activity.packageName).putExtra(ID, id),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // The receiver is registered and the id recorded before the chooser starts, so the
        // chooser's broadcast is never missed.
        listen()
        sharing.add(id)
        activity.startActivity(Intent.createChooser(intent, null, broadcast.intentSender))
    }

    // Hands the sound engine its ops, building it on the first op
    // of kind 1.
    private fun sounds(json: String) {
        // The JSON holds an `ops` array, and each op has an integer `kind`.
        val state = JSONObject(json)
        val ops = state.getJSONArray("ops")
        // Until some op has kind 1, there is no engine and the ops are dropped. The audio policy
        // comes from the manifest meta-data `dev.exact.audioSession`, defaulting to `ambient`.
        if (sound == null && (0 until ops.length()).any { ops.getJSONObject(it).getInt("kind") == 1 }) {
            val info: ApplicationInfo =
                activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            val policy = SoundPolicy.of(info.metaData?.getString("dev.exact.audioSession") ?: "ambient")
            val output = SoundOutput(activity, { AssetRoot.INSTANCE.of(activity) }, policy)
            // An engine built while the window is in the background starts in the background too.
            if (!foreground) output.foreground(false)
            sound = output
        }
        sound?.apply(state)
    }

    /**
     * Reads the same record layout as `detached`. A `RuntimeException` in one request is caught,
     * and the walk goes on with the next record.
     */
    fun perform(ints: IntArray, session: ModuleSession? = ModuleSession.current) {
        var i = 0
        while (i + 3 <= ints.size) {
            val kind = ints[i]
            val id = ints[i + 1]
            val end = i + 3 + ints[i + 2]
            if (end > ints.size) break
            if (log) Log.i(TAG, "request $id kind $kind")
            try {
                when (kind) {
                    OPEN -> {
                        open(string(ints, i + 3).first)
                        Exact.answer(id, "opened")
                    }
                    HAPTIC -> haptic(ints[i + 3])
                    COPY -> copy(string(ints, i + 3).first)
                    SHARE -> share(id, ints, i + 3, end)
                    BACK -> back.invoke(ints[i + 3] != 0)
                    // The second keyboard word is optional and reads as 0 when the payload has a
                    // single word.
                    KEYBOARD -> view?.keyboard(ints[i + 3], if (end - (i + 3) > 1) ints[i + 4] else 0)
                    SURFACE -> surfaces?.told(ints, i + 3)
                    KEEP_SCREEN_ON -> view?.keepScreenOn = ints[i + 3] != 0
                    PICK -> pick(id, ints, i + 3)
                    HATCH -> {
                        val hatches = activity.hatches()
                        hatches?.told(ints, i + 3, end)
                    }
                    MODULE -> Extensions.call(id, string(ints, i + 3).first, session)
                    PRESENCE -> Presence.INSTANCE.check(string(ints, i + 3).first)
                    ORIENTATION -> orientation.told(ints, i + 3)
                    PAD_INPUT -> padInput = ints[i + 3] != 0
                    SURFACE_HAPTIC -> {
                        // Built on first use, starting suspended if the window is paused at that
                        // moment.
                        val haptics = haptics ?: SurfaceHaptics(activity, paused).also { haptics = it }
                        haptics.told(ints[i + 3], string(ints, i + 4).first)
                    }
                    SOUND -> sounds(string(ints, i + 3).first)
                    AUTH -> {
                        val (callbackScheme, after) = string(ints, i + 3)
                        val (start, afterStart) = string(ints, after)
                        val (finish, afterFinish) = string(ints, afterStart)
                        // The ephemeral word is optional; when absent, it counts as `false`.
                        val ephemeral = afterFinish < end && ints[afterFinish] != 0
                        // The browser opens the start page; the callback is the redirect to capture.
                        Auth.open(activity, id, url = start, callback = callbackScheme, state = finish, logout = ephemeral)
                    }
                    FILES -> files(id, ints, i + 3)
                    AUTH_END -> Auth.end(ints[i + 3])
                    ASSETS -> {
                        sound?.reroot()
                        activity.assetsMoved()
                    }
                    WINDOW_TITLE ->
                        activity.setTitle(
                            if (i + 3 == end) appTitle else string(ints, i + 3).first,
                        )
                    DRAG -> drag(ints, i + 3)
                    ACTIVITY -> Activities.request(string(ints, i + 3).first)
                    VIDEO_PICTURE -> activity.picture.request(
                        if (end != i + 3) pictureTarget(ints, i + 3) else null,
                    )
                }
            } catch (e: RuntimeException) {
                if (kind == OPEN) {
                    // A URL the platform cannot open is routine, not a
                    // crash.
                    Log.w(TAG, "openURL: " + e.javaClass.simpleName)
                    Exact.answer(id, "failed")
                } else {
                    Log.w(TAG, "request $id kind $kind: $e")
                    // A failed share or file picker still owes its
                    // request an answer.
                    if (kind == SHARE || kind == FILES) {
                        // A share that throws after recording its id is dropped from `sharing`, so
                        // neither the receiver nor `resumed` answers it a second time.
                        sharing.remove(id)
                        Exact.answer(id, e.message ?: e.javaClass.simpleName)
                    }
                }
            }
            i = end
        }
    }

    // The window is gone: end what must not outlive it and answer
    // every request still pending with `null`.
    fun destroy() {
        // The receiver is unregistered only if `listen` registered it; the platform throws on
        // unregistering a receiver it never had.
        haptics?.destroy()
        sound?.destroy()
        if (listening) activity.unregisterReceiver(receiver)
        // Shares the chooser never answered get `null`, and are cleared so a later broadcast finds
        // nothing.
        for (id in sharing) Exact.answer(id, null)
        sharing.clear()
        // A picker that answers while this runs removes itself from
        // `picking`, so the loop walks a copy.
        for ((id, cancel) in picking.toList()) {
            // A failing dismissal is logged, so the remaining pickers are still cancelled and
            // answered.
            try { cancel() } catch (e: Exception) { Log.w(TAG, "picker: $e") }
            // A picker that answered during its own dismissal has already left `picking` and is
            // not answered twice.
            if (picking.remove(id) != null) Exact.answer(id, null)
        }
    }

    // Whether the window is in the foreground; sound follows it.
    fun foreground(on: Boolean) {
        // Stored so an engine built later by `sounds` starts in the right state.
        foreground = on
        sound?.foreground(on)
    }

    // Suspends surface haptics while the window is paused.
    fun paused() {
        // Recorded so surface haptics built while paused start suspended.
        paused = true
        haptics?.suspended = true
    }

    // Brings the app back. Shares the chooser has not answered by
    // shortly after are answered as dismissed.
    fun resumed() {
        paused = false
        haptics?.suspended = false
        // With no share pending, there is nothing to time out.
        if (sharing.isEmpty()) return
        // Only the shares pending at this resume are timed out; a broadcast that comes within
        // `DISMISSED_MS` removes its id first, and the share is answered `shared` instead.
        val stale = sharing.toIntArray()
        // The check runs on the decor view's thread after the delay; ids already answered are
        // skipped because `remove` returns `false`.
        activity.window.decorView.postDelayed({
            for (id in stale) {
                if (sharing.remove(id)) Exact.answer(id, "dismissed")
            }
        }, DISMISSED_MS)
    }

    // The running sound engine's state, or `null` when none was
    // built.
    fun soundState(): JSONObject? = sound?.state()
}
