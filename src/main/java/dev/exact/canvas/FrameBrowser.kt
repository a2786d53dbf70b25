/*
 * Turns one WebView's navigation callbacks (started, redirected, completed, loaded, deleted,
 * crashed) and the embedder's commands into navigate, currententrychange, navigatesuccess and
 * navigateerror events. At most one Flight is tracked at a time: begin opens it, a successful
 * commit marks it, and the matching page load, an error, a supersession or end closes it. Every
 * event goes through send, which builds a JSON record of the URL, title, icons and history flags
 * and stops emitting once close has run. stateChanged folds bursts of changes into one
 * deduplicated currententrychange, and the companion's unrun filters command batches by id so each
 * command runs only once per server key.
 */
package dev.exact.canvas

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.webkit.Navigation
import androidx.webkit.Page
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CompletableFuture

/**
 * Follows the navigations of one frame's WebView and reports them to the embedder as
 * navigate, currententrychange, navigatesuccess and navigateerror events, each carrying the
 * frame's state as JSON.
 */
internal class FrameBrowser(
    private val web: () -> WebView?,
    private val source: () -> String,
    automationSource: () -> CompletableFuture<String>,
    private val load: (String) -> Unit,
    private val emit: (String, String) -> Unit,
) {
    // A navigation from its start to its outcome. Only one is in flight at a time: a new one
    // supersedes the old, which then fails with an AbortError.
    class Flight(val id: Int, var destination: String, val type: String, val navigation: Navigation?) {
        /**
         * Set only when completed sees a non-error commit; loaded finishes a flight only once this
         * is true.
         */
        var committed = false

        // The page the navigation committed; its load finishes the navigation.
        var page: Page? = null
    }

    /**
     * The in-flight navigation, null when idle; record reports loading while it is set.
     */
    private var flight: Flight? = null

    /**
     * Checked by send, so once set no event leaves this frame.
     */
    private var closed = false

    // The renderer died and the committed page has not been replaced since.
    private var dead = false

    // The last commit was an error page.
    private var errorPage = false

    // The frame itself asked for a reload, so the next start it did not get from the page is one.
    private var reloading = false

    /**
     * Pre-incremented by begin and crashed, so the first navigation id is 1.
     */
    private var nextId = 0

    // Id and type of the most recent navigation, reported once no navigation is in flight.
    private var lastId = 0
    private var lastType = "push"

    // The last committed URL; empty until the first commit.
    private var committed = ""

    // The pending reload after a renderer death, and the uptimes of the recent deaths.
    private var recovery: Runnable? = null
    /**
     * Pruned to the last 30 s on each crash and cleared by a reload command, which restores the
     * full set of recovery delays.
     */
    private val deaths = ArrayList<Long>()

    // Back/forward list index at the last commit; tells a same-document push from a replace.
    private var index = -1

    /**
     * Keeps stateChanged to a single posted runnable until that runnable runs.
     */
    private var stateScheduled = false

    // State key of the last currententrychange or navigatesuccess sent.
    private var lastSent: String? = null

    // Pages whose load has finished.
    private val loadedPages = HashSet<Page>()

    /**
     * The main looper runs the crash-recovery reload and the coalesced state check.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Its callback sends a currententrychange at once, without the duplicate check that
     * stateChanged makes.
     */
    val automation = FrameAutomation(web, automationSource) { send("currententrychange") }

    /**
     * Called before any navigation the frame starts itself, so a reload queued by an earlier crash
     * cannot override it.
     */
    fun cancelRecovery() {
        recovery?.let { main.removeCallbacks(it) }
        recovery = null
    }

    /** Ends the in-flight navigation and stops all further events. */
    fun close() {
        automation.close()
        // The in-flight navigation fails before `closed` silences every send.
        end("the frame was removed or its partition changed")
        closed = true
    }

    /** Carry out one command: `[id, name, argument]`. */
    fun command(request: JSONArray) {
        // Commands are dropped while there is no WebView or after close.
        val web = (web() ?: return).takeIf { !closed } ?: return
        when (request.optString(1)) {
            "stopLoading" -> {
                cancelRecovery()
                // The flight is cleared before stopLoading, so the completed callback that follows
                // finds no matching flight and the only error reported is the one carrying the
                // stopLoading message.
                val abandoned = flight
                abandoned?.let {
                    flight = null
                }
                automation.cancelled()
                web.stopLoading()
                abandoned?.let { send("navigateerror", it, "AbortError", "stopLoading", false) }
            }
            "reload" -> reload(request.optBoolean(2, false))
            // A history step; 0 reloads.
            "traverseHistory" -> {
                // The step is truncated toward zero, so -1.7 becomes -1 and 0.4 becomes a reload.
                val step = request.optDouble(2, 0.0).toInt()
                when {
                    step == 0 -> reload(false)
                    web.canGoBackOrForward(step) -> {
                        cancelRecovery()
                        web.goBackOrForward(step)
                    }
                    else -> send("navigateerror", null, "InvalidStateError", "traverseHistory: no history entry at $step", false)
                }
            }
            "navigate" -> {
                val url = request.optString(2)
                if (url.isEmpty() || !Partitions.INSTANCE.web(url)) {
                    val scheme = Uri.parse(url).scheme
                    refuse("NotSupportedError", "navigate: ${scheme?.let { "$it:" } ?: "this URL"} is not a web page a partitioned frame shows (http, https or about:blank)")
                    return
                }
                cancelRecovery()
                // No flight is begun here; it starts when the WebView reports the navigation
                // through started.
                load(url)
            }
            else -> return
        }
    }

    /** Starts a new flight, failing the one it supersedes. */
    private fun begin(destination: String, type: String, navigation: Navigation?) {
        // The superseded flight is failed before the new one is stored, so its navigateerror
        // carries its own id rather than the new one.
        val superseded = flight
        if (superseded != null) {
            flight = null
            send("navigateerror", superseded, "AbortError", "superseded by a new navigation")
        }
        val id = ++nextId
        flight = Flight(id, destination, type, navigation)
        lastId = nextId
        lastType = type
        // Sent with no explicit flight, so the record reports the new destination and loading as
        // true.
        send("navigate")
    }

    fun started(navigation: Navigation) {
        // Same-document navigations are handled only when they complete.
        if (closed || navigation.isSameDocument) return
        automation.starting()
        cancelRecovery()
        // A reload the frame asked for (the reload command or crash recovery) is often a load by
        // URL and would otherwise look like a push; it counts only when the page did not start it,
        // and the flag is cleared on every start so it applies once.
        val requested = reloading && !navigation.wasInitiatedByPage()
        reloading = false
        // History wins over reload, so a traverse flagged as a reload is reported as a traverse.
        val type = if (navigation.isHistory) {
            "traverse"
        } else if (!navigation.isReload && !requested) {
            "push"
        } else {
            "reload"
        }
        begin(navigation.url, type, navigation)
    }

    fun redirected(navigation: Navigation) {
        // Redirects of navigations other than the tracked one are ignored.
        val flight = flight?.takeIf { it.navigation === navigation } ?: return
        flight.destination = navigation.url
        send("navigate")
    }

    fun completed(navigation: Navigation) {
        if (closed) return
        if (navigation.isSameDocument) {
            sameDocument(navigation)
            return
        }
        // Automation hears of every commit, including those of navigations not tracked as the
        // flight.
        if (navigation.didCommit()) automation.committed(navigation.page)
        val flight = flight?.takeIf { it.navigation === navigation } ?: return
        if (!navigation.didCommit()) automation.cancelled()
        // A clean commit keeps the flight open until its page finishes loading.
        if (navigation.didCommit() && !navigation.didCommitErrorPage()) {
            dead = false
            errorPage = false
            committed = navigation.url
            flight.committed = true
            flight.page = navigation.page
            rememberHistory()
            send("currententrychange")
            // The page may have finished loading before its navigation completed.
            val page = navigation.page
            // Covers the case where loaded ran first and found no committed flight to finish.
            if (page != null && page in loadedPages) loaded(page)
            return
        }
        // An uncommitted navigation or an error page ends the flight here with a navigateerror.
        this.flight = null
        if (navigation.didCommitErrorPage()) {
            errorPage = true
            rememberHistory()
        }
        val error: WebResourceErrorCompat? = if (RESOURCE_ERRORS) navigation.webResourceError else null

        // An error page is always a NetworkError; otherwise only an error whose description is not
        // net::ERR_ABORTED is, and a navigation with no error object is an AbortError.
        val name = if (navigation.didCommitErrorPage()) {
            "NetworkError"
        } else if (error != null && error.description != "net::ERR_ABORTED") {
            "NetworkError"
        } else {
            "AbortError"
        }
        // With an error object the message is its code, a colon and its description; otherwise a
        // fixed sentence matching the name.
        val message = if (error != null) {
            "${error.errorCode}: ${error.description}"
        } else if (name == "AbortError") {
            "the navigation ended before it committed"
        } else {
            "the page failed to load"
        }
        send("navigateerror", flight, name, message)
    }

    fun loaded(page: Page) {
        // Recorded first so a completed arriving later can still finish the flight.
        loadedPages.add(page)
        val flight = flight?.takeIf { it.committed && it.page == page } ?: return
        this.flight = null
        // The WebView's current URL may differ from the navigation's once same-document changes
        // happened during the load.
        web()?.url?.let { committed = it }
        rememberHistory()
        send("navigatesuccess", flight)
    }

    fun deleted(page: Page) {
        loadedPages.remove(page)
        automation.deleted(page)
    }

    /** Fails the in-flight navigation with [reason] as an AbortError. */
    fun end(reason: String) {
        // Also used by close, which relies on this running before closed is set.
        cancelRecovery()
        automation.detached()
        val flight = flight
        if (flight != null) {
            this.flight = null
            send("navigateerror", flight, "AbortError", reason)
        }
    }

    /**
     * The renderer died. The page is loaded again after the next of [RECOVERY_DELAYS]; once more
     * deaths fall within 30 s than there are delays, it is left dead.
     */
    fun crashed() {
        if (closed) return
        automation.detached()
        automation.attach()
        val now = SystemClock.uptimeMillis()
        dead = true
        // With deaths at 0 s, 10 s and 20 s and a fourth at 25 s, four deaths exceed the three
        // delays and the page is left dead; the first death in a window waits 250 ms, the second
        // 500 ms, the third 1000 ms.
        deaths.removeAll { now - it >= 30_000L }
        deaths.add(now)
        // Recovery reloads the in-flight destination, else the last committed URL, else the source
        // URL.
        val destination = flight?.destination ?: committed.ifEmpty { source() }
        // With nothing in flight a reload flight is made up so the crash is reported under a fresh
        // navigation id.
        val ended = flight ?: Flight(++nextId, "", "reload", null).also { lastId = it.id }
        flight = null
        val size = deaths.size
        if (size > RECOVERY_DELAYS.size) {
            send("navigateerror", ended, "crashed", "the page's renderer ended $size times in 30 s", false)
            return
        }
        send("navigateerror", ended, "crashed", "the page's renderer ended", true)
        cancelRecovery()
        // A later death records a newer uptime, so the runnable of an older one loads nothing.
        val runnable = Runnable {
            recovery = null
            // Only the latest death recovers.
            if (!closed && deaths.lastOrNull() == now) {
                reloading = true
                // Marks the coming start as a reload rather than a push.
                load(destination)
            }
        }
        recovery = runnable
        main.postDelayed(runnable, RECOVERY_DELAYS[size - 1])
    }

    /** The frame's state as a JSON record; [flight] is the navigation an event reports, if any. */
    private fun record(flight: Flight? = null, error: String = "", message: String = "", recovering: Boolean = false): String {
        val current = flight ?: this.flight
        val web = web()
        return JSONObject()
            .put("url", committed)
            // Where the in-flight navigation is going, until it commits.
            .put("destination", if (flight == null && current != null && !current.committed) current.destination else "")
            .put("navigationId", current?.id ?: lastId)
            .put("navigationType", current?.type ?: lastType)
            .put("title", title(web))
            .put("icons", JSONArray(icons()))
            .put("canGoBack", web?.canGoBack() ?: false)
            .put("canGoForward", web?.canGoForward() ?: false)
            .put("loading", flight == null && current != null)
            .put("partitioned", true)
            .put("controller", automation.controller)
            .put("error", error)
            .put("message", message)
            .put("recovering", recovering)
            .toString()
    }

    /** Logs a command the frame cannot carry out and reports it as a navigateerror. */
    private fun refuse(error: String, message: String) {
        Log.w("exact", "iframe: $message")
        send("navigateerror", null, error, message, false)
    }

    /** Reloads the frame; a dead or never-loaded page is loaded again from its URL. */
    private fun reload(bypassCache: Boolean) {
        if (bypassCache) {
            refuse("NotSupportedError", "reload: Android's WebView has no reload that bypasses the cache (ignoreCache)")
            return
        }
        val web = web() ?: return
        // Resets the crash count so a manual reload gets the shortest delay again.
        deaths.clear()
        cancelRecovery()
        reloading = true
        val flight = flight
        // Prefers the in-flight destination, then the source when nothing has committed, then the
        // committed URL of a dead page; only a live committed page uses the WebView's own reload.
        val destination = flight?.destination?.takeIf { flight != null }
            ?: if (committed.isEmpty()) source() else if (dead) committed else null
        if (destination != null) load(destination) else web.reload()
    }

    private fun rememberHistory() {
        val web = web()
        val current = web?.copyBackForwardList()
        // Without a back/forward list the previous index is kept.
        if (current != null) index = current.currentIndex
    }

    /**
     * A same-document change. During a committed flight it only moves the URL; otherwise it is
     * reported as a navigation of its own that commits and succeeds at once.
     */
    private fun sameDocument(navigation: Navigation) {
        // Changes that did not commit or come before the first commit are not reported.
        if (!navigation.didCommit()) return
        if (committed.isEmpty()) return
        val flight = flight
        // During a flight only a committed flight's URL moves; no events are sent.
        if (flight != null) {
            if (flight.committed) {
                committed = navigation.url
            }
            return
        }
        // A push moves the back/forward index forward; a replace leaves it.
        val type = if (navigation.isHistory) {
            "traverse"
        } else if (navigation.isReload) {
            "reload"
        } else {
            val committedList = web()?.copyBackForwardList()
            val committedIndex = committedList?.currentIndex ?: index
            // If the index was 3 at the last commit and is now 4 it is a push; 3 or lower is a
            // replace.
            if (committedIndex > index) "push" else "replace"
        }
        reloading = false
        // Nothing is in flight here, so begin fails nothing and sends the navigate event.
        begin(navigation.url, type, null)
        committed = navigation.url
        this.flight?.committed = true
        rememberHistory()
        // The record still sees the committed flight, so it reports loading until navigatesuccess
        // follows.
        send("currententrychange", null, "", "", false)
        val settled = this.flight
        if (settled != null) {
            this.flight = null
            send("navigatesuccess", settled, "", "", false)
        }
    }

    private fun send(event: String, flight: Flight? = null, error: String = "", message: String = "", recovering: Boolean = false) {
        if (closed) return
        val record = record(flight, error, message, recovering)
        // Only these two events set the baseline that stateChanged compares against.
        if (event == "currententrychange" || event == "navigatesuccess") lastSent = stateKey(record)
        emit(event, record)
    }

    /**
     * Sends a currententrychange on the next main-loop turn if no navigation is in flight and
     * the state differs from the last one sent; changes before then are folded into it.
     */
    fun stateChanged() {
        if (stateScheduled) return
        stateScheduled = true
        main.post {
            stateScheduled = false
            if (closed) return@post
            val moved = flight != null
            // While a flight is open its own events report state, and before the first commit
            // there is none.
            if (moved || committed.isEmpty()) return@post
            if (stateKey(record(null, "", "", false)) != lastSent) {
                send("currententrychange", null, "", "", false)
            }
        }
    }

    /** The parts of a record whose change is a currententrychange. */
    private fun stateKey(record: String): String {
        val o = JSONObject(record)
        // The NUL separator keeps neighbouring fields from running together into the same key.
        return listOf("url", "title", "icons", "canGoBack", "canGoForward").joinToString("\u0000") { k ->
            o.opt(k)?.toString() ?: ""
        }
    }

    /** The page's title; none for an error page or a title that only repeats the URL. */
    private fun title(web: WebView?): String {
        val t = web?.title ?: return ""
        if (committed.isEmpty() || errorPage) return ""
        val address = committed.substringAfter("://")
        // For host h, path /p/ and fragment f, the hidden titles are h/p/#f, h/p/ and h/p.
        val urlForms = listOf(address, address.substringBefore('#')).flatMap { listOf(it, it.removeSuffix("/")) }
        if (t !in urlForms) return t
        return ""
    }

    // A web page's /favicon.ico; a non-web page has none.
    private fun icons(): List<String> {
        val u = Uri.parse(committed)
        val scheme = u.scheme?.lowercase()
        if (scheme != "http" && scheme != "https" || u.host.isNullOrEmpty()) return listOf()
        return listOf("$scheme://${u.host}${if (u.port >= 0) ":${u.port}" else ""}/favicon.ico")
    }

    companion object {
        /**
         * Indexed by the number of deaths in the 30 s window minus one.
         */
        private val RECOVERY_DELAYS = longArrayOf(250L, 500L, 1000L)

        /**
         * Checked once, on first use.
         */
        private val RESOURCE_ERRORS by lazy { WebViewFeature.isFeatureSupported(WebViewFeature.NAVIGATION_GET_WEB_RESOURCE_ERROR) }

        /** The commands in [payload] newer than the last one run for [server]; the newest is remembered. */
        fun unrun(server: String, payload: JSONObject): List<JSONArray> {
            val commands = payload.optJSONArray("commands") ?: return listOf()
            // An unknown server starts at 0, so commands with an id of 0 or less never run.
            val boundary = ran[server] ?: 0L
            // Entries that are not arrays are dropped, and ids are read as longs.
            val fresh = (0 until commands.length()).mapNotNull { commands.optJSONArray(it) }
                .filter { it.optLong(0) > boundary }
            // The last fresh command in array order sets the boundary: with boundary 4 and ids 3,
            // 5, 7, commands 5 and 7 run and 7 is stored.
            fresh.lastOrNull()?.let { ran[server] = it.optLong(0) }
            return fresh
        }

        /** Last command id run per key, in access order; past 4096 keys the least recently used goes. */
        private val ran = object : LinkedHashMap<String, Long>(16, 0.75f, true) {
            // Access order makes reads through unrun refresh a key, so the server least recently
            // used is the one dropped.
            override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Long>) = size > 4096
        }
    }
}
