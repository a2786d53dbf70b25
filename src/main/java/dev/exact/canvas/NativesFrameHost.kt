/*
 * Adapts the live Natives state to the FrameHost interface used by the shared frame handlers,
 * finding each WebView's element in natives.byView. Message and media-grant targets are built only
 * for an element that is unparked, still registered under its id and still showing that view;
 * otherwise the result is null. The load report and the message callback capture eventBinding when
 * they are created and compare it again on the main looper, so events that belong to an earlier
 * binding are dropped.
 */
package dev.exact.canvas

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

/** Routes the shared frame handlers to the live `Natives` state. */
internal class NativesFrameHost(private val natives: Natives, private val context: Context) :
    FrameHost {
    override fun pooled(view: WebView): Boolean = natives.webPool.contains(view)

    override fun shows(view: WebView): Boolean = natives.byView.containsKey(view)

    override fun rendererGone(view: WebView, didCrash: Boolean) =
        natives.rendererGone(view, didCrash)

    override fun browser(view: WebView): FrameBrowser? =
        natives.byView[view]?.browser

    override fun messageTarget(view: WebView): FrameMessageTarget? {
        // The identity checks reject a stale byView entry whose element has been replaced in
        // natives.elements or now shows another view.
        val element = natives.byView[view]?.takeIf { !it.parked && natives.elements[it.id] === it && it.view === view }
            ?: return null
        val event = element.eventBinding
        // An element with no wanted props is read as an empty object, because JSONObject rejects
        // an empty string.
        val propsText = element.wanted.ifEmpty { "{}" }
        return FrameMessageTarget(
            id = element.id,
            slot = element.slot,
            generation = element.generation,
            session = element.session,
            binding = event,
            src = FrameGuestKt.text(JSONObject(propsText), "src"),
            partitioned = element.partition != null,
            revoked = element.refusedFor != null,
            send = { data: String ->
                // Delivered on the UI thread, only while the element and its binding still match.
                Handler(context.mainLooper).post {
                    // Partition is checked again at delivery, so an element that gains a partition
                    // after this target was built gets no message.
                    if (natives.elements[element.id] === element && element.eventBinding == event &&
                        element.partition == null
                    ) {
                        Exact.frameMessage(element.id, element.slot, element.generation, element.session, data)
                    }
                }
            }
        )
    }

    override fun mediaGrantTarget(view: WebView): FrameMediaGrantTarget? {
        val element = natives.byView[view]?.takeIf { !it.parked && natives.elements[it.id] === it && it.view === view }
            ?: return null
        return FrameMediaGrantTarget(
            context = context,
            src = FrameGuestKt.text(JSONObject(element.wanted.ifEmpty { "{}" }), "src"),
            partitioned = element.partition != null,
            revoked = element.refusedFor != null,
            bootMediaGrants = natives.frameMediaGrants()
        )
    }

    override fun loadOf(view: WebView): FrameLoadReport? {
        // Unlike the targets above, this makes no parked or registration check here; the report
        // checks registration and binding when it sends.
        val element = natives.byView[view] ?: return null
        // The report is bound to the element's event binding at this moment.
        val binding = element.eventBinding
        return NativesLoadReport(natives, view, element, context, binding)
    }

    override fun getAssets(): File = natives.assets
}
