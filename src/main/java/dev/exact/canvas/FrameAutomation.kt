/*
 * Runs automation scripts in a WebView's top frame, either in the page's own world or in named
 * sandbox worlds, and manages preload scripts and the message channels those scripts use. Every
 * call gets an operation number in pending and is answered once, through answer or endAll; the
 * navigation hooks starting, committed, cancelled, detached and close decide which waiting calls
 * end. Each document carries a per-instance binding constant holding a random token, and guarded
 * wraps every script so it runs only while that binding still names the expected document. Sandbox
 * worlds post "ready:<token>" on the channel, and receive checks each one with checkActive before
 * queued calls are sent to it. The class also tracks whether the person or the agent controls the
 * view and calls changed when that flips.
 */
package dev.exact.canvas

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.WeakHashMap
import kotlin.Pair
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import androidx.webkit.JavaScriptExecutionWorld
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.Page
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * web is read by attach to find the current view. contextId is copied into the source of every
 * forwarded channel post. changed runs whenever controller flips.
 */
class FrameAutomation(
    private val web: () -> WebView?,
    private val contextId: () -> Any?,
    private val changed: () -> Unit,
) {
    /**
     * Either "person" or "agent": take switches to agent, and a touch or key down switches back
     * through personTook.
     */
    var controller = "person"
        private set

    /**
     * The value of starts at the last commit, compared in script with the starts value recorded
     * when a sandbox's channel was installed.
     */
    private var documentStart = 0
    /**
     * True from starting until committed, cancelled or forgetView; ready announcements that arrive
     * meanwhile are parked in early.
     */
    private var navigating = false
    /**
     * Shared counter for preload ids and operation numbers; adopt raises it past the other
     * instance's value so ids stay distinct.
     */
    private var nextId = 0
    /**
     * The committed page, which scopes proxies, confirmed and checks; null before the first commit
     * and after forgetView.
     */
    private var page: Page? = null
    /**
     * Set only when the document-start script was installed; while null, page-world calls cannot
     * target a realm.
     */
    private var pageIdentity: ScriptHandler? = null
    /**
     * Counts person down events; a call snapshots it in takeAt so it takes control only if no
     * person input has arrived since.
     */
    private var personInput = 0L
    /**
     * Bumped on every commit and view change; asynchronous callbacks capture it and discard their
     * result if it moved.
     */
    private var revision = 0L
    /**
     * Navigation starts since the view was attached; reset by forgetView.
     */
    private var starts = 0
    private var view: WebView? = null
    /**
     * Registered preload scripts, kept across views so attach and adopt can install them again.
     */
    private val preloads = ArrayList<Preload>()
    /**
     * Capability string to Recipient; the string is embedded in page scripts and matched in
     * receive.
     */
    private val recipients = HashMap<String, Recipient>()
    /**
     * Preload id to the handle returned when its script was added, used to remove it.
     */
    private val handlers = HashMap<String, ScriptHandler>()
    /**
     * One JavaScriptExecutionWorld per sandbox name, reused by channel and install.
     */
    private val worlds = HashMap<String, JavaScriptExecutionWorld>()
    /**
     * Sandbox name to the starts value at the moment its listener and start script were installed;
     * membership also stops a second install.
     */
    private val channels = HashMap<String, Int>()
    /**
     * Sandbox name to the handle of its channel's document-start script, used to remove it.
     */
    private val channelScripts = HashMap<String, ScriptHandler>()
    /**
     * Weakly keyed by reply proxy: each distinct proxy seen in a top-frame message stands for one
     * document.
     */
    private val markers = WeakHashMap<JavaScriptReplyProxy, Document>()
    /**
     * Per page, realm id to the World whose result or guard check last succeeded; targeted sandbox
     * calls reuse it.
     */
    private val confirmed = HashMap<Page?, MutableMap<String, World>>()
    /**
     * Per page and sandbox, the latest world verified as active.
     */
    private val proxies = HashMap<Pair<Page?, String>, World>()
    /**
     * Latest Realm read or built per sandbox, with null for the page world.
     */
    private val realms = HashMap<String?, Realm>()
    /**
     * Per sandbox (null for the page world) a random prefix; realm ids are "prefix.documentId",
     * which resolveRealm matches.
     */
    private val routes = HashMap<String?, String>()
    /**
     * A random global name per instance; the dashes are stripped so it stays a valid JavaScript
     * identifier.
     */
    private val binding = "_exact${UUID.randomUUID().toString().replace("-", "")}"
    /**
     * Worlds announced during navigation, verified once the navigation commits or is cancelled.
     */
    private val early = LinkedHashSet<World>()
    /**
     * Per page, worlds being verified or whose check could not answer (retry), so they can be
     * checked again.
     */
    private val checks = HashMap<Page?, MutableSet<World>>()
    /**
     * Operation number to its waiting call; a call leaves the map exactly when it is answered.
     */
    internal val pending = HashMap<Int, Pending>()
    /**
     * Posts the ready timeouts on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * live holds the instance strongly until close, while instances holds it weakly so release
     * still reaches it.
     */
    init {
        live.add(this)
        instances.add(this)
        attach()
    }

    /**
     * source is the full script text; session ties it to a channel session so releaseSession can
     * remove it.
     */
    class Preload(val id: String, val source: String, val sandbox: String, val session: String)

    /**
     * admitted turns true once a call that opened this recipient succeeds; pending counts the runs
     * still using it, and an unadmitted recipient is dropped when that count reaches zero.
     */
    class Recipient(val sandbox: String, val session: String, val channel: String, val send: (JSONObject) -> Unit) {
        var admitted = false
        var pending = 0
    }

    /**
     * id forms the realm id; token is the hex token the document announced; retryReady lets the
     * same token be processed again after the document was refused.
     */
    class Document {
        val id: String = UUID.randomUUID().toString()
        var token: String? = null
        var retryReady = false
    }

    /**
     * marker is the token the binding must still hold; id is the route plus document id that
     * callers target.
     */
    class Realm(val marker: String, val origin: String, val id: String)

    /**
     * retry is set when checkActive could not answer, marking the world for another check from
     * waitForReady or a repeated announcement.
     */
    class World(val name: String, val proxy: JavaScriptReplyProxy, val doc: Document, val token: String, val origin: String) {
        var retry = false
    }

    /**
     * checking is true for realm-targeted calls until admitted, so ending them reports a missing
     * realm. takeAt is the personInput snapshot for a deferred takeover, and admitChannels marks
     * the run's recipients admitted when the page asks to bind.
     */
    class Pending(
        val reply: (JSONObject) -> Unit,
        val world: String?,
        var takeAt: Long?,
        var checking: Boolean,
        val admitChannels: (() -> Unit)?,
        val channelSession: String?,
        var realm: Realm? = null,
        var source: World? = null,
    ) {
        /**
         * Set by waitForReady and cleared by send; the timeout fires an answer only while it is
         * still set.
         */
        var onReady: ((World) -> Unit)? = null
        /**
         * Lets one commit pass without ending the call, when it waits for a document that is not
         * yet verified.
         */
        var mayCrossCommit = false
        /**
         * When set, only a world of this document may take the call.
         */
        var postingDocument: Document? = null
    }

    companion object {
        /**
         * The name the message listener is registered under, which scripts reach as
         * __exactAutomation.
         */
        private const val CHANNEL = "__exactAutomation"
        /**
         * At most 32 sandbox names are remembered; the oldest is dropped first.
         */
        private const val KEPT = 32
        /**
         * Byte limit on UTF-8 JSON for both results and channel posts.
         */
        private const val LIMIT = 65536
        private const val PREFERENCES = "exact.browser-automation"
        /**
         * Milliseconds a call waits for a sandbox world to become ready.
         */
        private const val READY_WAIT = 10_000L
        /**
         * Used as a catch body: it turns any thrown value into a marked object, and the inner try
         * covers a name or message that itself throws.
         */
        private const val THROWN = "try { return { __exactThrown: true, name: String(e?.name ?? 'Error'), message: String(e?.message ?? e) }; } catch { return { __exactThrown: true, name: 'Error', message: '' }; }"
        /**
         * Loaded once from preferences by named and then shared by all instances.
         */
        private var names: LinkedHashSet<String>? = null
        /**
         * Instances that name() installs new sandbox channels into; close removes an instance.
         */
        private val live = LinkedHashSet<FrameAutomation>()
        private val instances: MutableSet<FrameAutomation> =
            Collections.newSetFromMap(WeakHashMap<FrameAutomation, Boolean>())
        /**
         * Sessions already logged for a post from a retired view, so each is logged once until
         * release clears it.
         */
        private val reportedRetired = HashSet<String>()

        /**
         * When false, every sandbox request is refused and no channels or preloads are installed.
         */
        private val ISOLATED: Boolean get() = WebViewFeature.isFeatureSupported(WebViewFeature.JS_INJECTION_IN_FRAME_AND_WORLD)

        // The sandbox names ever used, kept across runs so each new page gets their worlds from its start.
        private fun named(view: WebView): LinkedHashSet<String> {
            var set = names
            if (set == null) {
                set = LinkedHashSet()
                val stored = view.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString("sandboxes", null)
                if (stored != null) {
                    // Stored text that does not parse is ignored, leaving the set empty.
                    val array = runCatching { JSONArray(stored) }.getOrNull()
                    if (array != null) {
                        for (index in 0 until array.length()) set.add(array.optString(index))
                    }
                }
                names = set
            }
            return set
        }

        private fun serializedOrigin(uri: Uri): String {
            val scheme = uri.scheme
            if (scheme != null) {
                val authority = uri.encodedAuthority
                if (authority != null) {
                    if (scheme == "https") return "https://" + authority.removeSuffix(":443")
                    if (scheme == "http") return "http://" + authority.removeSuffix(":80")
                    return "$scheme://$authority"
                }
            }
            return "null"
        }

        /**
         * Size is counted in UTF-8 bytes, so 40,000 two-byte characters (80,000 bytes) fail the
         * 65536 limit. Text that is not JSON becomes a null result rather than an error.
         */
        private fun settled(text: String): JSONObject {
            val length = text.toByteArray(Charsets.UTF_8).size
            if (length > LIMIT) return failure(
                "QuotaExceededError",
                "the result is $length bytes of JSON; at most $LIMIT",
            )
            val value = runCatching { JSONTokener(text).nextValue() }.getOrNull()
            return JSONObject().put("result", value ?: JSONObject.NULL)
        }

        /**
         * A name is kept only if it ends in "Error" and has no space: "TypeError" stays, while
         * "Bad Error" or "Oops" becomes "Error".
         */
        private fun thrown(json: JSONObject): JSONObject {
            val name = json.optString("name").takeIf {
                it.endsWith("Error") && !it.contains(" ")
            } ?: "Error"
            return failure(name, json.optString("message"))
        }

        fun failure(error: String, message: String): JSONObject =
            JSONObject().put("error", error).put("message", message)

        fun missingRealm() = failure("no such frame", "the script realm is no longer live")

        /**
         * Reaches every instance still in memory, including closed ones, and drops the session's
         * recipients, preloads and calls.
         */
        fun release(session: String) {
            reportedRetired.remove(session)
            for (automation in instances.toList()) automation.releaseSession(session)
        }

        /**
         * Maps a realm id back to its instance and sandbox by route prefix: with routes {"s":
         * "R"}, the id "R.D" gives this instance and "s". A null sandbox means the page world; the
         * first match wins.
         */
        fun resolveRealm(token: String, automations: List<FrameAutomation?>): Pair<FrameAutomation, String?>? {
            for (automation in automations.filterNotNull()) {
                for ((sandbox, id) in automation.routes) {
                    if (token.startsWith("$id.")) return automation to sandbox
                }
            }
            return null
        }
    }

    /**
     * Every down event is counted, which also cancels pending takeovers, but control flips and
     * changed fires only when the agent held it.
     */
    private fun personTook() {
        val taking = controller == "agent"
        personInput++
        if (!taking) return
        controller = "person"
        changed()
    }

    /**
     * Idempotent: changed fires only on an actual switch to agent.
     */
    private fun take() {
        if (controller == "agent") return
        controller = "agent"
        changed()
    }

    /**
     * Persists a new name (evicting the oldest past 32) so future views create its world from each
     * document's start. Every live instance with a view then gets a channel for it.
     */
    private fun name(view: WebView, sandbox: String) {
        val names = named(view)
        if (names.add(sandbox)) {
            while (names.size > KEPT) names.remove(names.first())
            view.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString("sandboxes", JSONArray(names.toList()).toString())
                .apply()
        }
        for (automation in live) automation.view?.let { automation.channel(it, sandbox) }
    }

    /**
     * Records the world as current for this page and hands it to every call waiting on that
     * sandbox, skipping calls bound to a different document. It iterates a copy because send may
     * answer calls and remove them.
     */
    private fun ready(name: String, world: World) {
        proxies[page to name] = world
        for (pending in this.pending.values.toList()) if (pending.world == name &&
            (pending.postingDocument == null || pending.postingDocument === world.doc)
        ) pending.onReady?.invoke(world)
    }

    /**
     * Only the top window gets the object; subframes get null, which makes guarded's check fail
     * there. The null prototype keeps lookups off Object.prototype.
     */
    private fun plant(origin: String = "this.origin", token: String = "null", capture: String = ""): String {
        return "const $binding = window === top ? { __proto__: null, document, token: $token, origin: $origin$capture } : null"
    }

    /**
     * Cached per name, so a world is created once per view until forgetView clears the cache.
     */
    private fun world(view: WebView, name: String): JavaScriptExecutionWorld = worlds.getOrPut(name) {
        WebViewCompat.getExecutionWorld(view, name)
    }

    /**
     * Installed once per sandbox per view: a message listener in the world plus a document-start
     * script that plants the binding with a fresh 32-hex token and an active() probe, then
     * announces "ready:<token>" from the top frame. If adding the script throws, the listener is
     * removed first so no half-installed channel remains.
     */
    private fun channel(view: WebView, name: String) {
        if (channels.containsKey(name)) return
        val world = world(view, name)
        val allowed = setOf("*")
        // Every message from this world is handled by receive.
        val listener = WebViewCompat.WebMessageListener { _: WebView, message: WebMessageCompat, uri: Uri, isMainFrame: Boolean, proxy: JavaScriptReplyProxy ->
            receive(view, name, message, uri, isMainFrame, proxy)
        }
        // The library throws IllegalArgumentException when the world is not this view's.
        WebViewCompat.addWebMessageListener(view, CHANNEL, allowed, world, listener)
        try {
            // Each document's world announces its token once it starts.
            channelScripts[name] = WebViewCompat.addJavaScriptOnEvent(
                view,
                plant(
                    token = "Array.from(crypto.getRandomValues(new Uint8Array(16)), n => n.toString(16).padStart(2, '0')).join('')",
                    capture = ", active: (length => () => { try { length(); return true; } catch { return false; } })(\n            Object.getOwnPropertyDescriptor(History.prototype, 'length').get.bind(history))",
                ) +
                    "; if (window === top) __exactAutomation.postMessage('ready:' + $binding.token);",
                WebViewCompat.INJECTION_EVENT_DOCUMENT_START,
                setOf("*"),
                world,
            )
        } catch (failure: RuntimeException) {
            WebViewCompat.removeWebMessageListener(view, world, CHANNEL)
            throw failure
        }
        // Recorded only after both parts succeed, so a failed install can be retried.
        channels[name] = starts
    }

    /**
     * Three kinds of message reach here: ready announcements, channel posts carrying a capability,
     * and call results keyed by n.
     */
    private fun receive(view: WebView, name: String, message: WebMessageCompat, uri: Uri, isMainFrame: Boolean, proxy: JavaScriptReplyProxy) {
        // Subframe messages are ignored, as are messages that are not strings.
        if (!isMainFrame || message.type != WebMessageCompat.TYPE_STRING) return
        val data = message.data ?: return
        if (data.startsWith("ready:")) {
            val token = data.removePrefix("ready:")
            // The token must be exactly 32 lowercase hex characters, the form the start script
            // produces from 16 random bytes.
            if (token.length != 32) return
            for (index in token.indices) if (!"0123456789abcdef".contains(token[index])) return
            // The first message from a proxy creates its Document.
            val document = markers.getOrPut(proxy) { Document() }
            if (this.view !== view) return
            // For a repeated announcement, a different token from the same proxy is ignored. The
            // same token re-checks only a world whose last check gave no answer, unless retryReady
            // lets it be processed again after a refusal.
            if (document.token != null) {
                if (document.token != token) return
                if (!document.retryReady) {
                    checks[page]?.find { it.doc === document && it.retry }?.let { verifyWorld(it) }
                    return
                }
            }
            document.token = token
            document.retryReady = false
            val world = World(name, proxy, document, token, serializedOrigin(uri))
            // During navigation it is not yet known which page the world belongs to, so
            // verification waits for commit or cancel.
            if (navigating) {
                early.add(world)
                return
            }
            verifyWorld(world)
            return
        }
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return
        // A channel post is forwarded only if it comes from the sandbox that opened the capability
        // and fits the limit; oversize posts are dropped without notice.
        if (json.has("capability")) {
            val recipient = recipients[json.optString("capability")] ?: return
            if (recipient.sandbox != name) return
            val text = json.opt("json") as? String ?: return
            if (text.toByteArray(Charsets.UTF_8).size > LIMIT) return
            // Posts are forwarded only while this instance's view is still the app's current one.
            // The realm id "route.documentId" matches the scheme identity uses, so resolveRealm
            // can map it back.
            if (this.view === view && web() === view) {
                val document = markers.getOrPut(proxy) { Document() }
                val route = routes.getOrPut(name) { UUID.randomUUID().toString() }
                val source = JSONObject()
                    .put("realm", "$route.${document.id}")
                    .put("origin", serializedOrigin(uri))
                    .put("context", contextId().let { if (it is java.util.concurrent.CompletableFuture<*>) it.getNow(null) else it })
                recipient.send(JSONObject().put("channel", recipient.channel).put("json", text).put("source", source))
                return
            }
            if (reportedRetired.add(recipient.session)) {
                Exact.journal("script.message: dropped a post from a retired web view")
            }
            return
        }
        if (this.view !== view) return
        val operation = json.optInt("n")
        val pending = this.pending[operation]
        // An unknown operation means the call already ended; a bind request is answered "closed:n"
        // so the page's waiting promise rejects with AbortError.
        if (pending == null) {
            if (json.optBoolean("bind")) {
                proxy.postMessage("closed:$operation")
            }
            return
        }
        // A result is accepted only from the world and proxy the call was sent to, with the
        // realm's origin and marker; anything else is ignored and the call keeps waiting.
        val realm = pending.realm ?: return
        val source = pending.source ?: return
        if (pending.world != name || source.proxy !== proxy) return
        if (realm.origin != serializedOrigin(uri) || json.optString("marker") != realm.marker) return
        // A bind request admits the run's recipients and then posts "bound:n", which resolves the
        // promise the call script awaits.
        if (json.optBoolean("bind")) {
            val admitChannels = pending.admitChannels ?: return
            admitChannels()
            proxy.postMessage("bound:$operation")
            return
        }
        // The realm is confirmed for later targeted calls, and admitted may hand control to the
        // agent before the reply.
        confirmed.getOrPut(page) { HashMap() }[realm.id] = source
        admitted(pending)
        val reply = this.pending.remove(operation)!!.reply
        // A string result is run through settled and, if it fits, tagged with realm and origin. An
        // object carries a thrown error. JSON null, which the script posts when its own promise
        // chain rejected, becomes a generic Error.
        val result = when (val settledValue = json.opt("r")) {
            is String -> settled(settledValue).also {
                if (it.has("result")) it.put("realm", realm.id).put("origin", realm.origin)
            }
            is JSONObject -> thrown(settledValue)
            else -> failure("Error", "the script's exception has no text")
        }
        reply(result)
    }

    /**
     * Maps the reply "true" or "false" to a Boolean; any other reply, or a RuntimeException while
     * asking, gives null, meaning unknown.
     */
    private fun checkActive(proxy: JavaScriptReplyProxy, callback: (Boolean?) -> Unit) {
        try {
            // CheckActiveCallback also answers a failed script, which a plain result lambda drops.
            proxy.executeJavaScript("$binding.active()", CheckActiveCallback(callback))
        } catch (_: RuntimeException) {
            callback(null)
        }
    }

    /**
     * The channel comes first so the world and its listener exist; the preload only runs in the
     * top window, and its handle is stored for removal.
     */
    private fun install(view: WebView, preload: Preload) {
        channel(view, preload.sandbox)
        handlers[preload.id] = WebViewCompat.addJavaScriptOnEvent(
            view,
            "if (window === top) ${preload.source};",
            WebViewCompat.INJECTION_EVENT_DOCUMENT_START,
            setOf("*"),
            world(view, preload.sandbox),
        )
    }

    /**
     * Takes over another instance's recipients and preloads and numbers new ids past its ones; if
     * a view is attached, each adopted preload is installed into it.
     */
    fun adopt(automation: FrameAutomation) {
        recipients.putAll(automation.recipients)
        preloads.addAll(automation.preloads)
        nextId = maxOf(nextId, automation.nextId)
        val view = view
        if (view != null && ISOLATED) for (preload in automation.preloads.toList()) install(view, preload)
    }

    /**
     * Does nothing without a view or for the same view. A new view resets all per-view state, and
     * the listeners count person down events without consuming them (they return false).
     */
    fun attach() {
        val view = web() ?: return
        if (view === this.view) return
        this.view = view
        forgetView()
        val self = this
        view.setOnTouchListener { _, motion ->
            if (motion.actionMasked == MotionEvent.ACTION_DOWN) self.personTook()
            false
        }
        view.setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_DOWN) self.personTook()
            false
        }
        // The page-world binding starts with a null token, which readRealm stamps. A view with no
        // URL yet already has a document the start script missed, so the binding is planted there
        // directly with a 'null' origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            pageIdentity = WebViewCompat.addDocumentStartJavaScript(
                view,
                plant(),
                setOf("*"),
            )
            if (view.url == null) view.evaluateJavascript(plant(origin = "'null'"), null)
        }
        // Without isolated worlds no channels or preloads are installed.
        if (!ISOLATED) return
        for (name in named(view)) channel(view, name)
        for (preload in preloads.toList()) install(view, preload)
    }

    /**
     * A start while already navigating supersedes the earlier navigation and ends its calls,
     * except those allowed to cross a commit.
     */
    fun starting() {
        if (navigating) endAll("AbortError", "the navigation was superseded") { !it.mayCrossCommit }
        navigating = true
        starts++
    }

    /**
     * With a null page, or before the first page, null-keyed state is dropped because old and new
     * pages cannot be told apart. Bumping revision discards callbacks still in flight.
     */
    fun committed(page: Page?) {
        realms.clear()
        if (page == null || this.page == null) {
            checks.remove(null)
            confirmed.remove(null)
            proxies.keys.removeAll { it.first == null }
        }
        this.page = page
        navigating = false
        revision++
        documentStart = starts
        // A call survives only if it may cross a commit and its document is still awaiting
        // verification; the flag is reset, so it survives at most one commit.
        endAll("AbortError", "the document navigated away") {
            val keep = it.mayCrossCommit && it.postingDocument?.let { document -> awaitingWorld(document) } == true
            it.mayCrossCommit = false
            keep
        }
        // Worlds still queued for the new page are checked again alongside the ones announced
        // during navigation.
        early += checks[page].orEmpty()
        verifyEarlyWorlds()
    }

    /**
     * The navigation was abandoned: calls lose their right to cross a commit. Documents of such
     * calls that never announced a token are probed, and their calls are refused if the document
     * is inactive and no commit happened meanwhile.
     */
    fun cancelled() {
        if (!navigating) return
        navigating = false
        val revision = revision
        val documents = pending.values.filter { it.mayCrossCommit }.mapNotNull {
            it.mayCrossCommit = false
            it.postingDocument?.takeIf { document -> document.token == null }
        }.toSet()
        verifyEarlyWorlds()
        if (documents.isEmpty()) return
        for ((proxy, document) in markers.filterValues { it in documents }) checkActive(proxy) { active ->
            if (active == false && this.revision == revision && document.token == null) {
                refuseDocument(document)
            }
        }
    }

    /**
     * The queue is copied and cleared first; verification stops if a commit or view change happens
     * during the loop.
     */
    private fun verifyEarlyWorlds() {
        val worlds = early.toList()
        early.clear()
        val revision = revision
        for (world in worlds) if (this.revision == revision) verifyWorld(world)
    }

    /**
     * The world is queued under the current page before probing; a result arriving after a commit,
     * or after the world left the queue, is dropped. True makes it ready, false refuses its
     * document's calls and allows a later re-announcement, and null keeps it queued for retry
     * while its document's calls end with a plain Error.
     */
    private fun verifyWorld(world: World) {
        val revision = revision
        val retry = checks.getOrPut(page) { LinkedHashSet() }
        retry += world
        world.retry = false
        checkActive(world.proxy) { active ->
            if (this.revision != revision || world !in retry) return@checkActive
            world.retry = active == null
            if (!world.retry) retry -= world
            when (active) {
                true -> ready(world.name, world)
                false -> {
                    world.doc.retryReady = true
                    refuseDocument(world.doc)
                }
                null -> endAll("Error", "the WebView could not check the document", false) {
                    it.postingDocument !== world.doc
                }
            }
        }
    }

    /**
     * Ends only the calls bound to this document; calls with no document are kept.
     */
    private fun refuseDocument(document: Document) {
        endAll("AbortError", "the document navigated away") { it.postingDocument !== document }
    }

    /**
     * Every call ends with AbortError, except targeted ones not yet admitted, which report a
     * missing realm.
     */
    fun detached() {
        view?.let { uninstall(it) }
        view = null
        forgetView()
        endAll("AbortError", "the frame's page is gone")
    }

    /**
     * Removal from live stops name() from installing channels here; the instance stays in
     * instances until collected.
     */
    fun close() {
        live.remove(this)
        view = null
        forgetView()
        endAll("NotFoundError", "the frame was removed or its partition changed")
    }

    /**
     * Drops all state held for a page that no longer exists.
     */
    fun deleted(page: Page) {
        proxies.keys.removeAll { it.first == page }
        confirmed.remove(page)
        checks.remove(page)?.clear()
    }

    // Ends every pending call that keep does not hold on to.
    private fun endAll(error: String, message: String, checking: Boolean = true, keep: (Pending) -> Boolean = { false }) {
        // Ended calls are collected and removed before any reply runs, so a reply that starts new
        // calls does not touch the loop. A call still checking gets missingRealm when checking is
        // true.
        val ended = LinkedHashMap<Int, Pending>()
        for ((id, item) in this.pending) if (!keep(item)) ended[id] = item
        this.pending.keys.removeAll(ended.keys)
        for (item in ended.values) {
            item.reply(if (checking && item.checking) missingRealm() else failure(error, message))
        }
    }

    /**
     * Removes the scripts and listeners that attach installed, so a later attach of the same view
     * installs them once.
     */
    private fun uninstall(view: WebView) {
        pageIdentity?.remove()
        for (handler in handlers.values) handler.remove()
        for (handler in channelScripts.values) handler.remove()
        for (name in channels.keys) worlds[name]?.let { WebViewCompat.removeWebMessageListener(view, it, CHANNEL) }
    }

    /**
     * Pending calls are left alone here; callers end them. The revision bump discards outstanding
     * callbacks.
     */
    private fun forgetView() {
        pageIdentity = null
        realms.clear()
        handlers.clear()
        channelScripts.clear()
        worlds.clear()
        channels.clear()
        proxies.clear()
        confirmed.clear()
        early.clear()
        checks.clear()
        revision++
        page = null
        navigating = false
        starts = 0
        documentStart = 0
    }

    /**
     * opened gathers the capabilities this call uses. finish admits them on success, decrements
     * their counts, and drops a recipient whose last run ended without admission. A
     * RuntimeException thrown while dispatching becomes NotSupportedError.
     */
    fun run(method: String, input: JSONObject, text: ((JSONObject) -> Unit)?, reply: (JSONObject) -> Unit) {
        val opened = LinkedHashSet<String>()

        fun finish(result: JSONObject) {
            for (key in opened) {
                val recipient = recipients[key] ?: continue
                if (!result.has("error")) recipient.admitted = true
                recipient.pending--
                if (recipient.pending == 0 && !recipient.admitted) recipients.remove(key)
            }
            reply(result)
        }

        try {
            run(method, input, text, opened) { finish(it) }
        } catch (failure: RuntimeException) {
            finish(failure("NotSupportedError", "$method: the WebView refused: $failure"))
        }
    }

    private fun run(
        method: String,
        input: JSONObject,
        text: ((JSONObject) -> Unit)?,
        opened: MutableSet<String>,
        reply: (JSONObject) -> Unit,
    ) {
        // A missing or JSON-null sandbox means the page world. Names that are empty or begin with
        // "exact." are refused, so "exact.x" gives a SyntaxError.
        val sandbox = if (input.isNull("sandbox")) null else input.optString("sandbox")
        if (sandbox != null && (sandbox.isEmpty() || sandbox.startsWith("exact."))) return reply(
            failure("SyntaxError", "${if (sandbox.isEmpty()) "an empty name" else sandbox} is not a sandbox: a name, not one beginning exact."),
        )
        if (sandbox != null && !ISOLATED) return reply(
            failure("NotSupportedError", "$method: this device's WebView has no isolated worlds (JS_INJECTION_IN_FRAME_AND_WORLD), so a sandbox runs nowhere"),
        )
        val evaluation = input.optJSONArray("arguments") ?: JSONArray()
        val arguments = buildList { for (index in 0 until evaluation.length()) add(evaluation.opt(index)) }
        // Empty when absent; it ties recipients and preloads to a session.
        val channelSession = input.optString("channelSession")

        // A ChannelValue: { type: "channel", value: { channel: "..." } }
        fun has(value: Any?): Boolean =
            value is JSONObject && value.opt("type") == "channel" && value.length() == 2 &&
                (value.optJSONObject("value")?.let { it.length() == 1 && it.opt("channel") is String } ?: false)

        // The arguments are passed as a quoted JSON string and spread after parsing in the page.
        var expression = if (method == "addPreloadScript") "" else
            "...JSON.parse(${JSONObject.quote(evaluation.toString())})"
        // Channels are needed for a callFunction with any ChannelValue, or for a preload with any
        // argument at all.
        if (
            (method == "callFunction" && arguments.any(::has)) || (method == "addPreloadScript" && arguments.isNotEmpty())
        ) {
            if (sandbox == null) return reply(failure("NotSupportedError", "script.message requires a named sandbox"))
            if (text == null) return reply(failure("NotSupportedError", "script.message has no receiver"))
            // Each ChannelValue becomes a function that serialises, size-checks and posts
            // {capability, json}; other arguments pass through. For [5, channel "c"] this gives
            // "...(values => [values[0], (post function)])(JSON.parse(...))". Preloads accept only
            // ChannelValues.
            val parts = arguments.mapIndexed { index, item ->
                if (item is JSONObject && has(item)) {
                    val channel = item.getJSONObject("value").getString("channel")
                    "((post, capability) => value => {\n" +
                        "                        const json = JSON.stringify(value);\n" +
                        "                        if (json === undefined) throw new TypeError('script.message needs JSON');\n" +
                        "                        if (new TextEncoder().encode(json).length > $LIMIT) throw new DOMException('script.message exceeds $LIMIT bytes', 'QuotaExceededError');\n" +
                        "                        post(JSON.stringify({capability, json}));\n" +
                        "                    })(__exactAutomation.postMessage.bind(__exactAutomation), ${JSONObject.quote(this.capability(sandbox, channelSession, channel, text, opened))})"
                } else {
                    if (method == "addPreloadScript") return reply(
                        failure("invalid argument", "preload arguments must be ChannelValues"),
                    )
                    "values[$index]"
                }
            }
            expression = "...(values => [${parts.joinToString(",")}])(JSON.parse(${JSONObject.quote(evaluation.toString())}))"
        }
        // Ensures state reflects the app's current view before anything is installed or evaluated.
        attach()
        // The name is recorded and the script installed only when a view exists, but the preload
        // is always kept so later views install it.
        if (method == "addPreloadScript") {
            if (sandbox == null) return reply(
                failure(
                    "NotSupportedError",
                    "addPreloadScript: Android's WebView runs a preload script in every frame of the page's world, and Exact puts nothing of its own there to keep it to the main one; name a sandbox",
                ),
            )
            val preload = Preload(
                "script-${++nextId}",
                "(\n${input.optString("functionDeclaration")}\n)($expression)",
                sandbox,
                channelSession,
            )
            view?.let {
                name(it, sandbox)
                install(it, preload)
            }
            preloads += preload
            return reply(JSONObject().put("script", preload.id))
        }
        // An unknown id gives NotFoundError; the installed script, if any, is removed through its
        // handle.
        if (method == "removePreloadScript") {
            val id = input.optString("script")
            val index = preloads.indexOfFirst { it.id == id }
            if (index < 0) return reply(failure("NotFoundError", "no preload script $id"))
            preloads.removeAt(index)
            handlers.remove(id)?.let { it.remove() }
            return reply(JSONObject())
        }
        // Without a view, realm-targeted calls report a missing realm and others an invalid state.
        val view = view
            ?: return reply(
                if (input.optJSONObject("target")?.opt("realm") is String) missingRealm()
                else failure("InvalidStateError", "$method: the frame is out of view, with no page"),
            )
        // Null when the run opened no channels, which also keeps the call script synchronous.
        val admit: (() -> Unit)? = if (opened.isEmpty()) null else {
            { for (key in opened) recipients[key]?.admitted = true }
        }
        // Only evaluate and callFunction reach script.
        if (method != "evaluate" && method != "callFunction") return reply(
            failure("NotSupportedError", "$method is not offered on Android (LLP 1020.002 §11)"),
        )
        script(method, input, sandbox, view, expression, admit, reply)
    }

    /**
     * Builds the JavaScript for one call and sends it to either the page world, whose value
     * returns through evaluateJavascript, or a sandbox world, whose value returns as a channel
     * message handled by receive.
     */
    private fun script(
        method: String,
        input: JSONObject,
        sandbox: String?,
        view: WebView,
        expression: String,
        admit: (() -> Unit)?,
        reply: (JSONObject) -> Unit,
    ) {
        val target = input.optJSONObject("target")
        // A target without a realm string means an untargeted call.
        val token = if (target == null || input.getJSONObject("target").isNull("realm")) null else target.optString("realm")
        // An untargeted userActivation takes control at once; a targeted one waits in takeAt until
        // the realm is admitted.
        if (token == null && input.optBoolean("userActivation")) take()
        // awaitPromise defaults to true when absent or null.
        val awaiting = if (input.isNull("awaitPromise")) true else input.optBoolean("awaitPromise", true)
        val operation = ++nextId
        // With channels, the call waits until the app has bound them.
        val callArguments = if (admit == null) expression else ("\n" +
            "            ...(await new Promise((resolve, reject) => {\n" +
            "              const bound = e => {\n" +
            "                if (e.data !== 'bound:$operation' && e.data !== 'closed:$operation') return;\n" +
            "                __exactAutomation.removeEventListener('message', bound);\n" +
            "                if (e.data === 'closed:$operation') return reject(new DOMException('The call ended', 'AbortError'));\n" +
            "                resolve([$expression]);\n" +
            "              };\n" +
            "              __exactAutomation.addEventListener('message', bound);\n" +
            "              __exactAutomation.postMessage(JSON.stringify({n: $operation, bind: true, marker: $binding.token}));\n" +
            "            }))\n        ").trimIndent()
        // evaluate wraps the expression in parentheses; callFunction calls the declaration with
        // the prepared arguments.
        val source = if (method == "evaluate") "(\n${input.optString("expression")}\n)" else "(\n${input.optString("functionDeclaration")}\n)($callArguments)"
        // A throw is returned as {e} rather than raised; the wrapper is async when channels are
        // used, because the arguments await binding.
        val body = "(${if (admit == null) "" else "async "}() => { try { return { v: $source }; } catch (e) { return { e }; } })()"
        // Page world and awaiting: a thenable yields a marker that pageResult turns into
        // NotSupportedError. Page world otherwise: the string '{}'. Sandbox and awaiting: the
        // value is awaited. Sandbox otherwise: a thenable becomes {}. A value JSON.stringify
        // cannot encode gives 'null'.
        val settle = "if ('e' in r) throw r.e; let v = r.v; " + when {
            sandbox == null && awaiting -> "if (v && typeof v.then === 'function') return { __exactPromise: true };"
            sandbox == null -> "if (v && typeof v.then === 'function') return '{}';"
            awaiting -> "v = await v;"
            else -> "if (v && typeof v.then === 'function') v = {};"
        } + " const t = JSON.stringify(v); return typeof t === 'string' ? t : 'null';"

        // An untargeted sandbox call makes sure the sandbox is named and channelled everywhere; a
        // refusal answers at once.
        if (sandbox != null && token == null) {
            try {
                name(view, sandbox)
            } catch (failure: RuntimeException) {
                return reply(failure("NotSupportedError", "$method: the WebView refused: $failure"))
            }
        }
        val gesture = personInput
        // For example, personInput 7 is stored; if a touch raises it to 8 before the realm is
        // admitted, no takeover happens.
        val takeAt = if (token == null || !input.optBoolean("userActivation", false)) null else gesture
        // Targeted calls start as checking, so ending them before admission reports a missing
        // realm.
        val pending = Pending(
            reply,
            sandbox,
            takeAt,
            token != null,
            admit,
            if (admit != null) input.optString("channelSession") else null,
        )
        this.pending[operation] = pending

        // THROWN turns errors raised while settling into a marked object. Without a page identity
        // there is no binding, so targeted calls are refused and untargeted ones run unguarded.
        if (sandbox == null) {
            val entered = "((r) => { try { $settle } catch (e) { $THROWN } })($body)"
            if (pageIdentity == null) {
                if (token != null) return answer(operation, failure("NotSupportedError", "$method: realm targeting needs DOCUMENT_START_SCRIPT"))
                evaluate(view, method, operation, entered) { result -> answer(operation, pageResult(result)) }
                return
            }
            // A remembered page realm is reused if untargeted or its id matches; cached lets
            // execute re-read it if it turns out stale.
            val known = realms[null]?.takeIf { token == null || it.id == token }
            if (known != null) return execute(operation, entered, null, view, method, token, body, pending, known, true)
            readRealm(token, operation, null, view, method) { realm ->
                execute(operation, entered, null, view, method, token, body, pending, realm, false)
            }
            return
        }

        // The script returns true at once and posts {n, marker, r} later from the async settle,
        // with r null if that chain itself rejects.
        val awaitChannels = if (admit != null) "r = await r;" else ""
        val posted = "((post, r) => { (async () => { try { $awaitChannels $settle } catch (e) { $THROWN } })()" +
            ".then(x => post(JSON.stringify({ n: $operation, marker: $binding.token, r: x })), " +
            "() => post(JSON.stringify({ n: $operation, marker: $binding.token, r: null }))); return true; })" +
            "(__exactAutomation.postMessage.bind(__exactAutomation), $body)"
        val key = page to sandbox
        // A targeted call first uses a world already confirmed for that realm id, or waits on the
        // targeted document if it is still awaiting verification.
        if (token != null) {
            confirmed[page]?.get(token)?.let { return send(operation, pending, sandbox, token, method, posted, body, it) }
            val document = markers.values.find { token == "${routes[sandbox]}.${it.id}" }
            if (document != null && awaitingWorld(document)) {
                return waitForReady(pending, operation, sandbox, token, method, posted, body, missingRealm(), document)
            }
        }
        // Otherwise the current verified world for this sandbox on this page takes the call.
        proxies[key]?.let { return send(operation, pending, sandbox, token, method, posted, body, it) }
        if (token != null) return answer(operation, missingRealm())
        // The call fails at once if no world of this sandbox is being checked and the channel is
        // missing or was installed at or after the current document's start (outside navigation).
        // With documentStart 2, a channel recorded at 2 fails, while one recorded at 1 waits for
        // the world.
        val start = channels[sandbox]
        if (checks[page].orEmpty().none { it.name == sandbox } && (start == null || !navigating && start >= documentStart)) {
            return answer(operation, failure("InvalidStateError", "$method: sandbox $sandbox reaches this frame from its next document: Android's WebView runs a world's script only from a document's start"))
        }
        waitForReady(pending, operation, sandbox, token, method, posted, body, failure("InvalidStateError", "$method: the document's sandbox $sandbox did not start"), null)
    }

    /**
     * onReady is the hook ready() calls; mayCrossCommit is set only for a named document while
     * navigating. The timeout answers only if the call is still waiting, and worlds whose earlier
     * check gave no answer are probed again.
     */
    private fun waitForReady(
        pending: Pending,
        operation: Int,
        sandbox: String,
        token: String?,
        method: String,
        source: String,
        body: String,
        timeout: JSONObject,
        document: Document?,
    ) {
        pending.onReady = { world -> send(operation, pending, sandbox, token, method, source, body, world) }
        pending.postingDocument = document
        pending.mayCrossCommit = document != null && navigating
        main.postDelayed({ if (pending.onReady != null) answer(operation, timeout) }, READY_WAIT)
        for (world in checks[page].orEmpty().filter { it.retry && it.name == sandbox && (document == null || it.doc === document) }) verifyWorld(world)
    }

    /**
     * Returns at once if the call has already ended; a world whose token and document do not match
     * the target ends the call with a missing realm.
     */
    private fun send(
        operation: Int,
        pending: Pending,
        sandbox: String,
        token: String?,
        method: String,
        source: String,
        body: String,
        world: World,
    ) {
        if (!this.pending.containsKey(operation)) return
        val realm = identity(sandbox, token, world.token, world.origin, world.doc.id) ?: return answer(operation, missingRealm())
        pending.realm = realm
        pending.onReady = null
        pending.mayCrossCommit = false
        pending.source = world

        fun execute(script: String, callback: (String?) -> Unit) {
            try {
                // Callbacks are dropped unless this same Pending is still registered.
                // ScriptSendExecuteCallback answers a failed script too, which a plain result lambda drops.
                world.proxy.executeJavaScript(script, ScriptSendExecuteCallback(this, operation, { result ->
                    if (this.pending[operation] === pending) callback(result)
                }, pending))
            } catch (failure: RuntimeException) {
                answer(operation, failure("NotSupportedError", "$method: the WebView refused: $failure"))
            }
        }

        admit(token, body, sandbox, operation, pending, realm, { script, callback -> execute(script, callback) }) {
            // For untargeted calls the guard stamps the token if the binding lacks one. "true"
            // only means the script started and the value arrives through receive; "false" means
            // the guard failed; anything else means the script did not parse.
            execute(guarded(sandbox, realm, source, token == null)) { result ->
                when (result) {
                    "true" -> {
                        confirmed.getOrPut(page) { HashMap() }[realm.id] = world
                        admitted(pending)
                    }
                    "false" -> answer(operation, failure("AbortError", "the document navigated away"))
                    else -> answer(operation, failure("SyntaxError", "the script does not parse"))
                }
            }
        }
    }

    /**
     * Runs a page-world call under the realm guard, tags a successful result with realm and
     * origin, and answers it.
     */
    private fun execute(
        operation: Int,
        source: String,
        sandbox: String?,
        view: WebView,
        method: String,
        token: String?,
        body: String,
        pending: Pending,
        realm: Realm,
        cached: Boolean,
    ) {
        if (!this.pending.containsKey(operation)) return
        val guardedSource = guarded(sandbox, realm, source)
        admit(token, body, sandbox, operation, pending, realm, { script, callback -> evaluate(view, method, operation, script, callback) }) {
            evaluate(view, method, operation, guardedSource) { result ->
                if (!this.pending.containsKey(operation)) return@evaluate
                // The retry passes cached as false, so a stale remembered realm is re-read once
                // and never loops.
                if (result == "false" && token == null && cached) {
                    // A remembered realm may be a gone document's: read the current one and try again.
                    readRealm(token, operation, sandbox, view, method) { fresh ->
                        execute(operation, source, sandbox, view, method, token, body, pending, fresh, false)
                    }
                    return@evaluate
                }
                val outcome = if (result == "false") failure("AbortError", "the document navigated away") else pageResult(result)
                if (outcome.has("result")) outcome.put("realm", realm.id).put("origin", realm.origin)
                answer(operation, outcome)
            }
        }
    }

    // A call aimed at a realm first checks that the realm is still the one meant.
    private fun admit(
        token: String?,
        body: String,
        sandbox: String?,
        operation: Int,
        pending: Pending,
        realm: Realm,
        evaluateIn: (String, (String?) -> Unit) -> Unit,
        then: () -> Unit,
    ) {
        if (token == null) return then()
        evaluateIn(guarded(sandbox, realm, "(() => { void (() => ($body)); return true })()")) { result ->
            if (this.pending.containsKey(operation)) {
                when (result) {
                    "true" -> {
                        admitted(pending)
                        then()
                    }
                    "false" -> answer(operation, missingRealm())
                    else -> answer(operation, failure("SyntaxError", "the script does not parse"))
                }
            }
        }
    }

    /**
     * A refusal answers the call instead of propagating.
     */
    private fun evaluate(view: WebView, method: String, operation: Int, source: String, callback: (String?) -> Unit) {
        try {
            view.evaluateJavascript(source) { result -> callback(result) }
        } catch (failure: RuntimeException) {
            answer(operation, failure("NotSupportedError", "$method: the WebView refused: $failure"))
        }
    }

    /**
     * Removing before replying makes a second answer for the same operation a no-op.
     */
    internal fun answer(operation: Int, result: JSONObject) {
        pending.remove(operation)?.reply?.invoke(result)
    }

    /**
     * The result arrives JSON-encoded. A string is the settled JSON text, objects carry the
     * promise or thrown markers, and anything else, including null, is treated as a parse failure.
     */
    private fun pageResult(text: String?): JSONObject {
        val decoded = text?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }
        if (decoded is String) return settled(decoded)
        if (decoded is JSONObject && decoded.optBoolean("__exactPromise")) return failure(
            "NotSupportedError", "awaiting a promise in the page's world needs a script of Exact's there; name a sandbox, or pass awaitPromise: false",
        )
        if (decoded is JSONObject && decoded.optBoolean("__exactThrown")) return thrown(decoded)
        return failure("SyntaxError", "the script does not parse")
    }

    /**
     * An untargeted read stamps a fresh UUID into the binding if none is there; a targeted read
     * only reads it. The reply is "token\norigin", or null when the binding belongs to another
     * document.
     */
    private fun readRealm(token: String?, operation: Int, sandbox: String?, view: WebView, method: String, callback: (Realm) -> Unit) {
        val slot = if (token == null) "($binding.token ??= \"${UUID.randomUUID()}\")" else "$binding.token"
        val source = "typeof $binding === 'object' && $binding && $binding.document === document ? $slot + '\\n' + $binding.origin : null"
        evaluate(view, method, operation, source) { result ->
            if (!this.pending.containsKey(operation)) return@evaluate
            val text = result?.let { runCatching { JSONTokener(it).nextValue() as? String }.getOrNull() }
            // Text without a newline means no binding, reported as a missing realm when targeted
            // and otherwise as a realm that did not start.
            if (text != null && text.contains('\n')) {
                val marker = text.substringBefore('\n')
                val origin = text.substringAfter('\n')
                val realm = identity(sandbox, token, marker, origin)
                if (realm != null) callback(realm) else answer(operation, missingRealm())
            } else {
                answer(
                    operation,
                    if (token != null) missingRealm() else failure("InvalidStateError", "the document's realm did not start"),
                )
            }
        }
    }

    /**
     * Routes are created lazily per sandbox. Page realms use the marker as document id, so route R
     * and marker M give "R.M". A target that differs returns null, and a match is recorded as the
     * latest realm.
     */
    private fun identity(sandbox: String?, token: String?, marker: String, origin: String, document: String = marker): Realm? {
        val route = routes.getOrPut(sandbox) { UUID.randomUUID().toString() }
        val id = "$route.$document"
        if (token != null && token != id) return null
        val fresh = Realm(marker, origin, id)
        realms[sandbox] = fresh
        return fresh
    }

    /**
     * Yields the expression's value only if the binding exists, belongs to this document and holds
     * the marker, and in a sandbox only if active() is also true; otherwise it yields false. stamp
     * stores the marker when no token is set yet.
     */
    private fun guarded(sandbox: String?, realm: Realm, expression: String, stamp: Boolean = false): String {
        val freshness = if (sandbox == null) "" else " && $binding.active()"
        val marker = JSONObject.quote(realm.marker)
        val slot = if (stamp) "($binding.token ??= $marker)" else "$binding.token"
        return "(typeof $binding === 'object' && $binding && $binding.document === document && $slot === $marker$freshness) ? ($expression) : false"
    }

    /**
     * A document still awaits its world while it has no token or its world sits in early or in
     * this page's checks.
     */
    private fun awaitingWorld(document: Document) = document.token == null ||
        early.any { it.doc === document } || checks[page].orEmpty().any { it.doc === document }

    /**
     * The same sandbox, session and channel share one capability, and the existing recipient keeps
     * its original send. Each run counts a recipient once.
     */
    private fun capability(
        sandbox: String,
        channelSession: String,
        channel: String,
        text: (JSONObject) -> Unit,
        opened: MutableSet<String>,
    ): String {
        val capability = recipients.entries.find {
            it.value.sandbox == sandbox && it.value.session == channelSession && it.value.channel == channel
        }?.key ?: UUID.randomUUID().toString().also {
            recipients[it] = Recipient(sandbox, channelSession, channel, text)
        }
        if (opened.add(capability)) recipients.getValue(capability).pending++
        return capability
    }

    /**
     * Drops the session's recipients and preloads, including installed scripts, and ends its calls
     * with AbortError whatever their checking state.
     */
    private fun releaseSession(session: String) {
        recipients.entries.removeAll { it.value.session == session }
        for (preload in preloads.filter { it.session == session }) {
            handlers.remove(preload.id)?.let { it.remove() }
            preloads.remove(preload)
        }
        endAll("AbortError", "the package session ended", false) { it.channelSession != session }
    }

    /**
     * Clears checking so later endings report the given error; the deferred takeover happens only
     * if personInput has not moved since the call began.
     */
    private fun admitted(pending: Pending) {
        pending.checking = false
        if (pending.takeAt != null && pending.takeAt == personInput) {
            pending.takeAt = null
            take()
        }
    }
}
