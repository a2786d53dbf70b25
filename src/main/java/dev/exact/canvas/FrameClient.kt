/*
 * Tracks main-frame loads of one WebView to decide when the host hears that a load is done and
 * when a pooled view is clean enough to lend. With a navigation listener, NavigationEvents
 * callbacks collect pages in loading and onPageLoadEvent reports them. Otherwise onPageStarted or
 * onReceivedError creates a FrameLoad in starting, doUpdateVisitedHistory moves it to finishing,
 * and FrameDocuments or verifyLoad confirms readiness. While cleanupUrl is set, every tracking
 * callback is ignored until that URL finishes, and requestLoad ends cleanup. Document commits and
 * outgoing messages go to FrameBridge.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID
import androidx.webkit.Navigation
import androidx.webkit.NavigationListener
import androidx.webkit.Page
import androidx.webkit.WebViewFeature

internal class FrameClient(
    private val view: WebView,
    private val hasNavigationListener: Boolean,
    private val host: FrameHost,
    detached: Boolean = false,
) : WebViewClient(), NavigationListener {
    /**
     * Becomes true only when the cleanup URL finishes on a pooled view; beginCleanup and
     * requestLoad clear it.
     */
    var readyToLend = false
        private set
    var recoveryPending = false

    /**
     * Without documents, every `?:` fallback below checks readiness with verifyLoad instead.
     */
    private val documents = if (!detached && !hasNavigationListener &&
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    ) {
        FrameDocuments(view) { reportLoad() }
    } else {
        null
    }
    private val bridge = if (detached) null else FrameBridge(view, host)
    /**
     * Pages whose cross-document navigation completed while shown, still waiting for their load
     * event.
     */
    private val loading = HashSet<Page>()
    private var cleanupUrl: String? = null
    private var recoveryRequested = false
    private var recovery: Navigation? = null

    private var starting: FrameLoad? = null
    private var finishing: FrameLoad? = null
    /**
     * URL of a fragment-only history change whose onPageFinished must be swallowed.
     */
    private var fragmentFinish: String? = null

    /**
     * The caller loads the returned URL, and all load tracking is cleared first.
     */
    fun beginCleanup(): String {
        // A unique empty page; onPageFinished recognises it as the end of cleanup.
        val cleanupUrl = "data:text/html,%3C!--${UUID.randomUUID()}--%3E"
        readyToLend = false
        recoveryPending = false
        loading.clear()
        documents?.reset()
        bridge?.reset()
        recoveryRequested = false
        starting = null
        finishing = null
        fragmentFinish = null
        this.cleanupUrl = cleanupUrl
        return cleanupUrl
    }

    private fun observeError(load: FrameLoad) {
        documents?.observe("chrome-error://chromewebdata/") ?: verifyLoad(load, "chrome-error://chromewebdata/")
    }

    private fun reportLoad() {
        host.loadOf(view)?.send()
    }

    /**
     * Polls frameDocumentReady(url). "true" clears finishing and reports. "false" retries on the
     * next animation frame only for failed loads still current. Stale results, after finishing
     * changed or a non-failed load's URL moved on, are ignored.
     */
    private fun verifyLoad(load: FrameLoad, url: String) {
        if (finishing !== load) return
        val report = host.loadOf(view) ?: return
        view.evaluateJavascript(FrameDocumentsKt.frameDocumentReady(url)) { ready ->
            if (finishing !== load || (!load.failed && load.url != url)) return@evaluateJavascript
            when (ready) {
                "true" -> {
                    finishing = null
                    report.send()
                }
                "false" ->
                    if (load.failed && report.current()) view.postOnAnimation { verifyLoad(load, url) }
            }
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        if (hasNavigationListener || cleanupUrl != null) return
        val started = starting
        val load = started?.also {
            starting = null
            it.url = url
            finishing = it
            fragmentFinish = null
        } ?: finishing ?: return
        fragmentFinish = when {
            url == load.url -> null
            url.substringBefore('#') != load.url.substringBefore('#') -> null
            else -> url
        }
        load.url = url
        // Silent and failed loads restart observation only on their first history update, when
        // started is non-null.
        if (load.silent) {
            if (started != null) documents?.observeFromStart()
        } else if (load.failed) {
            if (started != null) observeError(load)
        } else {
            documents?.observe(url)
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // The bridge is reset before the listener check, so both tracking modes drop the old
        // document's binding.
        if (cleanupUrl == null && host.shows(view)) bridge?.onDocumentCommitted()
        if (hasNavigationListener || cleanupUrl != null || !host.shows(view)) return
        starting = FrameLoad(url, recoveryRequested)
        recoveryRequested = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
        if (hasNavigationListener || cleanupUrl != null || !request.isForMainFrame || !host.shows(view)) return
        // An error replaces starting and keeps the silent flag of a pending start, or else takes
        // recoveryRequested.
        starting =
            FrameLoad(request.url.toString(), starting?.silent ?: recoveryRequested, failed = true)
        recoveryRequested = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        val cleanupUrl = cleanupUrl
        if (cleanupUrl != null) {
            // Only the exact cleanup URL on a pooled view marks the view ready, and other finishes
            // during cleanup are ignored.
            if (url == cleanupUrl && host.pooled(view)) readyToLend = true
            return
        }
        if (hasNavigationListener) return
        if (url == fragmentFinish) {
            fragmentFinish = null
            return
        }
        bridge?.ensureInjected()
        // The finish must match the tracked URL and must not be superseded by a newer start for
        // the same URL.
        val load = finishing?.takeIf { it.url == url && starting?.url != url } ?: return
        if (load.failed) return
        if (load.silent) {
            finishing = null
            return
        }
        documents?.observe(url, true) ?: verifyLoad(load, url)
    }

    override fun onPageLoadEvent(page: Page) {
        // Only tracked pages are reported, but the browser hears about every load event.
        if (loading.remove(page)) {
            bridge?.ensureInjected()
            reportLoad()
        }
        host.browser(view)?.loaded(page)
    }

    /**
     * Returns true to block any navigation that Sources.navigable rejects.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !Sources.INSTANCE.navigable(request.url.scheme, request.url.path, host.assets)

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        host.rendererGone(view, detail.didCrash())
        // Returning true tells WebView the app handled the renderer loss, so the app process is
        // not terminated.
        return true
    }

    fun postMessage(data: String) {
        bridge?.postMessage(data)
    }

    fun requestLoad(force: Boolean) {
        readyToLend = false
        recoveryPending = false
        cleanupUrl = null
        // A forced load arms recovery; without a listener, a pending request also carries over
        // when the view has loaded before.
        recoveryRequested = force || (!hasNavigationListener && recoveryRequested && view.originalUrl != null)
        if (!recoveryRequested) documents?.observeFromStart()
        bridge?.prepareForLoad()
    }

    override fun onNavigationStarted(navigation: Navigation) {
        host.browser(view)?.started(navigation)
        if (!navigation.isSameDocument()) bridge?.onDocumentCommitted()
        // Only a browser-initiated, cross-document navigation consumes the recovery request, and
        // it is remembered so its completion adds nothing to loading.
        if (!recoveryRequested || navigation.wasInitiatedByPage() || navigation.isSameDocument()) return
        recoveryRequested = false
        recovery = navigation
    }

    override fun onNavigationRedirected(navigation: Navigation) {
        host.browser(view)?.redirected(navigation)
    }

    override fun onNavigationCompleted(navigation: Navigation) {
        host.browser(view)?.completed(navigation)
        if (navigation === recovery) {
            recovery = null
            return
        }
        if (navigation.isSameDocument() || !host.shows(view)) return
        // A completed navigation without a page handle is not tracked.
        navigation.page?.let(loading::add)
    }

    override fun onPageDeleted(page: Page) {
        host.browser(view)?.deleted(page)
        loading.remove(page)
    }

    /**
     * Paint and timing callbacks are accepted and ignored.
     */
    override fun onFirstContentfulPaintMillis(page: Page, millis: Long) {}
    override fun onLargestContentfulPaintMillis(page: Page, millis: Long) {}
    override fun onPageDomContentLoadedEvent(page: Page) {}
    override fun onPerformanceMarkMillis(page: Page, mark: String, millis: Long) {}
}
