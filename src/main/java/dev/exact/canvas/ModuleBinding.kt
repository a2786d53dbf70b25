/*
 * Connects a native module's view to the host: module events are reposted onto the view's main
 * looper and forwarded with this binding's id, slot, generation and session, while size reports
 * are queued in ModuleSizes. Both paths call emit when they are delivered, not when they are set
 * up.
 */
package dev.exact.canvas

import android.os.Handler
import android.util.SizeF
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ErrorCallback

internal data class ModuleBinding(
    val id: Int,
    val slot: Int,
    val generation: Int,
    val session: Long,
) {
    fun bind(
        view: View,
        module: NativeModule,
        sized: Boolean,
        emit: () -> Boolean,
    ): NativeViewSizing {
        val handler = Handler(view.context.mainLooper)
        module.events(view) { kind, payload ->
            handler.post {
                if (emit()) Exact.moduleEvent(id, slot, generation, session, kind, payload)
            }
        }
        val sizing = NativeViewSizing(view, ErrorCallback<SizeF?, () -> Boolean, Unit>(::report))
        if (sized) sizing.intrinsicSize(null)
        module.sizing(view, sizing)
        return sizing
    }

    private fun report(size: SizeF?, emit: () -> Boolean) {
        ModuleSizes.INSTANCE.add(this) {
            // A false emit yields null, which drops the report; otherwise the row is id, slot,
            // generation, session, then [width, height] or JSON null.
            if (!emit()) return@add null
            JSONArray()
                .put(id)
                .put(slot)
                .put(generation)
                .put(session)
                .put(size?.let { JSONArray().put(it.width.toDouble()).put(it.height.toDouble()) } ?: JSONObject.NULL)
        }
    }
}
