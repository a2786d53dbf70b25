/*
 * A kind of native Android view that the app hosts inside the canvas: it makes the view from the
 * element's props, updates and destroys it, reports its drag axes, hands its events and sizing to
 * the host, and receives the host's lifecycle, with the saved state for CREATE and
 * SAVE_INSTANCE_STATE.
 */
package dev.exact.canvas

import android.content.Context
import android.os.Bundle
import android.view.View
import org.json.JSONObject

interface NativeModule {
    fun create(context: Context, props: JSONObject, id: Int): View

    fun create(context: Context, props: JSONObject): View

    fun destroy(view: View)

    fun dragAxes(view: View): Int

    fun events(view: View, emit: (String, String) -> Unit)

    fun lifecycle(view: View, lifecycle: ViewLifecycle, state: Bundle? = null)

    fun sizing(view: View, sizing: NativeViewSizing)

    fun update(view: View, props: JSONObject)
}
