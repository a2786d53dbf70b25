/*
 * Routes notification activations into the app. It builds intents aimed at the alias component,
 * reads them back, and either delivers them at once or queues them until startup. Device events
 * from emit and activations from receive share one held list and the ready flag. started must be
 * called once the app is up: it journals overflow counts, then replays the held list in arrival
 * order. Activations that did not reach the alias, or that lack an event, become journal notes
 * instead.
 */
package dev.exact.canvas

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object Activations {

    /**
     * receive reads all of these keys and then removes them, so the same intent seen again returns
     * false.
     */
    private const val EXTENSION = "dev.exact.activation.extension"
    private const val EVENT = "dev.exact.activation.event"
    private const val ARGS = "dev.exact.activation.args"
    private const val ACTION = "dev.exact.activation.action"
    private const val CHOSEN = "dev.exact.activation.chosen"
    private const val CLOSE_TAG = "dev.exact.activation.close.tag"
    private const val CLOSE_ID = "dev.exact.activation.close.id"

    /** The component that notification taps are routed to. */
    const val ALIAS = "dev.exact.app.Notify"

    /** The RemoteInput result key a typed reply is read from. */
    const val REPLY = "exact.reply"

    /**
     * The intent a shown notification needs: one that lands on [ALIAS].
     * With a non-empty [open] it views that URI instead of carrying the
     * activation.
     */
    fun intent(
        context: Context,
        extension: String,
        event: String,
        args: JSONArray,
        open: String?,
    ): Intent {
        // The component class name is exactly what aliased later compares, so activations built
        // here pass that check.
        val own = Intent().setComponent(ComponentName(context.packageName, ALIAS))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null or empty open falls through to the activation extras; action passes null, so
        // buttons always carry the activation.
        if (!open.isNullOrEmpty()) {
            return own.setAction(Intent.ACTION_VIEW).setData(Uri.parse(open))
        }
        return own.putExtra(EXTENSION, extension)
            .putExtra(EVENT, event)
            .putExtra(ARGS, args.toString())
    }

    /**
     * The intent an action button needs: the activation itself, plus the
     * chosen action, its index, and the notification to close.
     */
    fun action(
        context: Context,
        extension: String,
        event: String,
        args: JSONArray,
        chosen: Int,
        choice: JSONObject,
        closeTag: String,
        closeId: Int,
    ): Intent = intent(context, extension, event, args, null)
        .putExtra(ACTION, choice.toString())
        .putExtra(CHOSEN, chosen)
        .putExtra(CLOSE_TAG, closeTag)
        .putExtra(CLOSE_ID, closeId)

    /** Whether the intent was addressed to [ALIAS]. */
    fun aliased(intent: Intent): Boolean = intent.component?.className == ALIAS

    /**
     * One queued delivery; a null event marks a journal note whose args hold the message text.
     */
    class Held(
        val extension: String,
        val event: String?,
        val args: String,
        val action: String? = null,
        /** Delivered to the extension rather than activated in the app. */
        val device: Boolean = false,
    )

    /** What was dropped for one extension and event before the first frame. */
    class Overflow(var count: Int, var last: String)

    /**
     * Kept in insertion order, so replay and oldest-first dropping both rely on list order.
     */
    private val held = mutableListOf<Held>()
    private val overflow = mutableMapOf<Pair<String, String>, Overflow>()
    /**
     * Set once in started and never reset, after which everything is raised immediately.
     */
    private var ready = false

    private fun raise(held: Held) {
        try {
            // A held journal note has no event.
            if (held.event == null) Exact.journal(held.args)
            else if (held.device) Extensions.emit(held.extension, held.event, JSONArray(held.args))
            else Exact.activate(held.extension, held.event, held.args, held.action)
        } catch (_: UnsatisfiedLinkError) {
            // Only a missing native session is caught; the delivery is logged and lost, not
            // re-held.
            Log.w("exact", "activation: no session")
        }
    }

    /** Record the chosen action and reply on the entry at [chosen] in the args array. */
    private fun choosing(json: String, chosen: Int, action: String, reply: String?): String {
        // Bad JSON or an index with no object leaves args unchanged. For example, chosen -1, the
        // default for a missing extra, returns json as is.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return json
        val item = array.optJSONObject(chosen) ?: return json
        // A missing reply is stored as JSON null, so the reply key is always present on the chosen
        // entry.
        item.put("action", action).put("reply", reply ?: JSONObject.NULL)
        return array.toString()
    }

    /**
     * Deliver a device event now, or hold it until the app has started.
     * At most [backlog] (at least one) are held per extension and event;
     * the oldest is dropped and counted beyond that.
     */
    fun emit(extension: String, event: String, args: JSONArray, backlog: Int) {
        val first = Held(extension, event, args.toString(), null, device = true)
        if (ready) {
            raise(first)
            return
        }
        // Example: backlog 0 is raised to 1. With one event already pending, the next call drops
        // it, bumps its count to 1 and records its first argument as last.
        val pending = held.count { it.device && it.extension == extension && it.event == event }
        if (pending >= backlog.coerceAtLeast(1)) {
            // pending is at least one here, so a match always exists; the first match is the
            // oldest.
            val drop = held.indexOfFirst { it.device && it.extension == extension && it.event == event }
            val victim = held.removeAt(drop)
            val note = overflow.getOrPut(extension to event) { Overflow(0, "") }
            note.count++
            note.last = JSONArray(victim.args).optString(0)
        }
        held.add(first)
    }

    /**
     * Take an activation out of an intent, strip its extras, and deliver
     * or hold it. Returns false when the intent carries no activation.
     */
    fun receive(context: Context, intent: Intent): Boolean {
        // Intents without an extension extra are left untouched and reported as carrying no
        // activation.
        val extension = intent.getStringExtra(EXTENSION) ?: return false
        val event = intent.getStringExtra(EVENT)
        val args = intent.getStringExtra(ARGS) ?: "[]"
        val choice = intent.getStringExtra(ACTION)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val chosen = intent.getIntExtra(CHOSEN, -1)
        val closeTag = intent.getStringExtra(CLOSE_TAG)
        val closeId = intent.getIntExtra(CLOSE_ID, 0)
        for (key in listOf(EXTENSION, EVENT, ARGS, ACTION, CHOSEN, CLOSE_TAG, CLOSE_ID)) {
            intent.removeExtra(key)
        }
        // Only aliased intents with an event are activated; anything else is journaled by
        // extension name, and its args are discarded.
        val arrival = if (aliased(intent) && event != null) {
            if (choice == null) {
                Held(extension, event, args)
            } else {
                if (closeTag != null) {
                    // A button tap closes the notification it came from.
                    context.getSystemService(NotificationManager::class.java)?.cancel(closeTag, closeId)
                }
                var reply: String? = null
                // A choice with a non-null placeholder takes a typed reply. If there is no text it
                // becomes an empty string, while other actions keep a null reply.
                if (!choice.isNull("placeholder")) {
                    reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REPLY)?.toString() ?: ""
                }
                // The choice's action string is written into the chosen args entry, and the whole
                // choice travels along as the action.
                Held(extension, event, choosing(args, chosen, choice.getString("action"), reply), choice.toString())
            }
        } else {
            Held(
                extension,
                null,
                "an activation of " + extension +
                    " that did not come through the app's own notification was dropped",
            )
        }
        if (ready) raise(arrival) else held.add(arrival)
        return true
    }

    /** The app is up: journal what was dropped, then deliver what was held, in order. */
    fun started() {
        // Later calls do nothing, so overflow notes are journaled only once.
        if (ready) return
        ready = true
        for ((key, value) in overflow) {
            // Example: count 1 gives "ext.ev: dropped (x)"; count 3 gives "ext.ev: dropped 3
            // before first frame, last (x)".
            val times = if (value.count == 1) "" else " " + value.count + " before first frame, last"
            Exact.journal(key.first + "." + key.second + ": dropped" + times + " (" + value.last + ")")
        }
        overflow.clear()
        // Held entries, journal notes included, are raised after the overflow notes in the order
        // they arrived.
        for (entry in held) {
            raise(entry)
        }
        held.clear()
    }
}
