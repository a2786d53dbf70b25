/*
 * Relays string messages between a page's top frame and the host over the named channel, and ties
 * each exchange to a nonce that belongs to one document. The injected script picks the nonce,
 * announces it with "d:" and forwards window message events as "m:" messages. onChannelMessage
 * binds that nonce with the target's binding, and only after that does postMessage deliver replies
 * through __exactHostReply. Replies posted before binding wait in a bounded queue and are flushed
 * on "d:". resetDocument runs on every commit, load preparation and reset, so a nonce never
 * outlives its document.
 */
package dev.exact.canvas

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File
import java.util.Locale
import org.json.JSONObject
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import unnamed.CommandQueue
import unnamed.WebOrigin

/**
 * One bridge serves one WebView, and its binding state follows whatever document that view
 * currently shows.
 */
internal class FrameBridge(private val view: WebView, private val host: FrameHost) {
    private var startScript: ScriptHandler? = null
    /**
     * Read once at construction to choose between registering a document-start script and
     * evaluating the script after each page finish.
     */
    private val hasDocumentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    private var activeNonce: String? = null
    /**
     * activeNonce and activeBinding are set together and cleared together, and -1 means no
     * document is bound.
     */
    private var activeBinding = -1
    /**
     * Replies waiting for a bound document, kept oldest first.
     */
    private val pendingReplies = CommandQueue<String>()

    init {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener accepts any origin here, and origin checks happen per message in
            // onChannelMessage; only non-dropped main-frame messages that carry text get through.
            WebViewCompat.addWebMessageListener(view, CHANNEL, setOf("*")) { view, message, sourceOrigin, isMainFrame, _ ->
                if (isMainFrame && message.type == WebMessageCompat.TYPE_STRING) message.data?.let { onChannelMessage(view, sourceOrigin, it) }
            }
        }
    }

    /**
     * Both strings are JSON-quoted so any text becomes a valid JS literal. The optional call does
     * nothing if the hook is absent, and the script ignores a nonce that is not its own.
     */
    private fun deliver(text: String, nonce: String) {
        view.evaluateJavascript(
            "globalThis.__exactHostReply?.(${JSONObject.quote(text)}, ${JSONObject.quote(nonce)})",
            null,
        )
    }

    // "d:<nonce>" binds the current document; "m:<nonce>:<text>" carries a page message.
    private fun onChannelMessage(view: WebView, sourceOrigin: Uri, message: String) {
        // A missing target, a partitioned or revoked target, or an origin mismatch drops the
        // message without a reply.
        val target = host.messageTarget(view) ?: return
        if (target.partitioned || target.revoked || !messageOriginMatches(sourceOrigin, target.src, host.assets)) return
        if (message.startsWith("d:")) {
            val nonce = message.substring(2)
            // A bare "d:" is ignored, so the binding is never set to an empty nonce.
            if (nonce.isNotEmpty()) {
                activeNonce = nonce
                activeBinding = target.binding
                // Queued replies are delivered in FIFO order under the new nonce.
                while (pendingReplies.isNotEmpty()) {
                    deliver(pendingReplies.removeFirst(), nonce)
                }
            }
        } else if (message.startsWith("m:")) {
            val rest = message.substring(2)
            val separator = rest.indexOf(':')
            // Only the first colon splits, so the text may contain colons, and separator > 0
            // rejects an empty nonce; for example, "m:ab-cd:x:y" gives nonce "ab-cd" and text
            // "x:y".
            if (separator > 0) {
                val nonce = rest.substring(0, separator)
                val text = rest.substring(separator + 1)
                // Messages carrying an old nonce, or arriving after the target's binding changed
                // since "d:", are dropped.
                if (nonce == activeNonce && target.binding == activeBinding) {
                    target.send(text)
                }
            }
        }
    }

    private fun resetDocument() {
        activeNonce = null
        activeBinding = -1
        pendingReplies.clear()
    }

    /**
     * This is the fallback when document-start scripts are unavailable; the script returns early
     * if __exactHostReply already exists, so repeated evaluation installs it once.
     */
    fun ensureInjected() {
        if (!hasDocumentStart && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            view.evaluateJavascript(SCRIPT, null)
        }
    }

    fun onDocumentCommitted() {
        resetDocument()
    }

    /**
     * A reply is delivered at once only while the bound binding still matches the current target;
     * otherwise it is queued for the next "d:".
     */
    fun postMessage(message: String) {
        val target = host.messageTarget(view) ?: return
        if (target.partitioned || target.revoked) return
        val activeNonce = activeNonce
        if (activeNonce != null && activeBinding == target.binding) {
            deliver(message, activeNonce)
            return
        }
        // At 64 queued replies the oldest is dropped before appending, so the queue keeps the
        // newest 64.
        if (pendingReplies.size >= MAX_PENDING_REPLIES) {
            pendingReplies.removeFirst()
        }
        pendingReplies.addLast(message)
    }

    /**
     * The start script is registered once and reused for later loads until reset removes it.
     */
    fun prepareForLoad() {
        resetDocument()
        if (hasDocumentStart && startScript == null) {
            startScript = WebViewCompat.addDocumentStartJavaScript(view, SCRIPT, setOf("*"))
        }
    }

    /**
     * The registration is removed through its handler and the field is cleared, so the next
     * prepareForLoad registers the script again.
     */
    fun reset() {
        resetDocument()
        startScript?.remove()
        startScript = null
    }

    companion object {
        /**
         * The script reads window.__exactFrame, so this name must match the JS object the listener
         * exposes.
         */
        const val CHANNEL = "__exactFrame"

        // Runs in the top frame only and relays page messages over CHANNEL under a per-document nonce.
        private const val SCRIPT = """(() => {
    if (window !== window.top || globalThis.__exactHostReply) return;
    const bridge = window.__exactFrame;
    if (!bridge) return;
    const replies = new WeakSet();
    const nonce = Array.from(crypto.getRandomValues(new Uint32Array(4)), n => n.toString(16)).join('-');
    globalThis.__exactHostReply = (text, expected) => {
        if (expected !== nonce) return;
        const e = new MessageEvent('message', {data: text, source: window});
        replies.add(e);
        window.dispatchEvent(e);
    };
    addEventListener('message', e => {
        if (replies.has(e) || e.source !== window) return;
        e.stopImmediatePropagation();
        let p = e.data;
        if (typeof p !== 'string') {
            try { p = JSON.stringify(p); } catch { return; }
        }
        if (typeof p === 'string') bridge.postMessage('m:' + nonce + ':' + p);
    }, true);
    bridge.postMessage('d:' + nonce);
})()"""

        /**
         * Bit flags tested against target.bootMediaGrants.
         */
        const val GRANT_CAMERA = 1
        const val GRANT_MICROPHONE = 2

        private const val MAX_PENDING_REPLIES = 64

        /**
         * The silent client denies every permission request and only reports title changes.
         */
        fun chromeClient(view: WebView, host: FrameHost, silent: Boolean): WebChromeClient =
            if (silent) object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    request.deny()
                }

                override fun onReceivedTitle(view: WebView, title: String?) {
                    host.browser(view)?.stateChanged()
                }
            } else object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    val target = host.mediaGrantTarget(view)
                    if (target == null || target.partitioned || target.revoked ||
                        !mediaOriginMatches(request.origin, target.src)
                    ) {
                        request.deny()
                        return
                    }
                    // Each resource needs both its boot grant bit and the matching OS permission,
                    // and any other resource type is never granted.
                    val granted = request.resources.filter { res ->
                        when (res) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                                target.bootMediaGrants and GRANT_CAMERA != 0 &&
                                    target.context.checkSelfPermission(Manifest.permission.CAMERA) ==
                                    PackageManager.PERMISSION_GRANTED
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                                target.bootMediaGrants and GRANT_MICROPHONE != 0 &&
                                    target.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                            else -> false
                        }
                    }
                    // Grants are all or nothing: with video and audio requested and
                    // bootMediaGrants = 1, granted holds only video, 1 != 2, so the whole request
                    // is denied.
                    if (granted.isEmpty() || granted.size != request.resources.size) request.deny() else request.grant(granted.toTypedArray())
                }
            }

        internal fun normalizedHttpOrigin(uri: Uri?): WebOrigin? {
            if (uri == null) return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
            val port = when {
                uri.port >= 0 -> uri.port
                scheme == "https" -> 443
                else -> 80
            }
            return WebOrigin(scheme, host, port)
        }

        /**
         * Either side failing to normalise yields false, so two unparseable URLs never match.
         */
        internal fun mediaOriginMatches(uri: Uri?, sourceUrl: String): Boolean {
            val source = normalizedHttpOrigin(Uri.parse(sourceUrl)) ?: return false
            val requester = normalizedHttpOrigin(uri) ?: return false
            return source == requester
        }

        /**
         * Remote sources compare normalised origins, local sources accept the opaque "null" origin
         * or a file scheme, and refused sources never match.
         */
        internal fun messageOriginMatches(uri: Uri?, src: String, assets: File): Boolean =
            when (val resolved = Sources.INSTANCE.frame(src, assets)) {
                is Source.Remote -> {
                    val source = normalizedHttpOrigin(Uri.parse(resolved.url))
                    source != null && source == normalizedHttpOrigin(uri)
                }
                is Source.Local -> (uri?.toString().orEmpty() == "null" || uri?.scheme.equals("file", ignoreCase = true))
                is Source.Refused -> false
            }
    }

}
