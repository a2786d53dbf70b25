/*
 * Reports each top-frame document load that injected scripts post through the "__exactFrameLoad"
 * bridge, calling onLoaded once per reporting proxy per token. observe() checks the current
 * document once, observeFromStart() installs a script at every document start, and reset() removes
 * that script and rotates the token.
 */
package dev.exact.canvas

import android.webkit.WebView
import java.util.UUID
import java.util.WeakHashMap
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

// Reports top-frame document loads through the "__exactFrameLoad" message
// bridge; each reporting frame counts once per token epoch.
internal class FrameDocuments(
    private val view: WebView,
    onLoaded: () -> Unit,
) {
    /**
     * put returns null only for a proxy not yet seen, so each proxy triggers onLoaded at most once
     * until reset() clears the map.
     */
    private val reported = WeakHashMap<JavaScriptReplyProxy, Unit>()

    // Reports only count when they carry the current token; reset() starts a
    // new epoch so reports from earlier scripts are ignored.
    private val documentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    private var token = UUID.randomUUID().toString()
    private var startObserver: ScriptHandler? = null

    init {
        // A report counts only if it comes from the main frame, is not ignored, and carries the
        // current token.
        WebViewCompat.addWebMessageListener(view, "__exactFrameLoad", setOf("*")) { _, message, _, isMainFrame, replyProxy ->
            if (isMainFrame && message.type == WebMessageCompat.TYPE_STRING && message.data == token && reported.put(replyProxy, Unit) == null) {
                onLoaded()
            }
        }
    }

    /**
     * The token is written into the script text when it is built, so a script keeps posting its
     * own epoch's token; subframes, a null readiness value and a missing bridge end silently.
     */
    private fun script(readyExpression: String, waitForLoad: Boolean): String =
        """
        (() => {
            if (window !== window.top) return;
            const ready = $readyExpression;
            if (ready === null) return;
            const bridge = window.__exactFrameLoad;
            if (!bridge) return;
            const report = bridge.postMessage.bind(bridge, "$token");
            if (ready) report();
            else if ($waitForLoad) window.addEventListener('load', event => {
                if (event.isTrusted && event.target === document) report();
            }, {capture: true});
        })()
    """.trimIndent()

    /**
     * Reports the top document once it is ready per [readyCheck]; unless
     * [immediate], a document not yet ready is reported on its load event.
     */
    fun observe(
        readyCheck: String,
        immediate: Boolean = false,
    ) = view.evaluateJavascript(script(FrameDocumentsKt.frameDocumentReady(readyCheck), !immediate), null)

    /** Installs the document-start observer once, when document-start scripts are supported. */
    fun observeFromStart() {
        if (!documentStart || startObserver != null) return
        // Readiness is the literal false, so this script always waits for the trusted load event
        // before reporting.
        startObserver = WebViewCompat.addDocumentStartJavaScript(view, script("false", true), setOf("*"))
    }

    /** Removes the start observer and begins a new token epoch. */
    fun reset() {
        startObserver?.remove()
        startObserver = null
        // Scripts built earlier still post the old token, so their reports stop matching.
        token = UUID.randomUUID().toString()
        reported.clear()
    }
}
