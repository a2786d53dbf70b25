/*
 * Ongoing "activity" notifications the app starts, updates and ends from the engine (ACTIVITY
 * requests). Each is posted under its own tag and carries the time it started, so an update keeps
 * its start and the chronometer runs from it. After every request the engine hears the tags still
 * on screen, oldest first.
 */
package dev.exact.canvas

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.service.notification.StatusBarNotification
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * A request is a JSON object: `id` (the tag), `end` (true ends it), and for a start or an update
 * `title`, `body`, `channel` (default "default") and an optional `progress` with `value` and `max`
 * (no `max` means indeterminate).
 */
object Activities {
    // The extra that holds when an activity started, in epoch milliseconds.
    private const val STARTED = "dev.exact.activity.started"

    // The notification id every activity shares; its tag tells them apart.
    private const val NOTIFICATION = 0x45584143

    /** Set by Extensions.bind; requests made before then are dropped. */
    var application: Context? = null

    fun request(json: String) {
        val context = application ?: return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val request = JSONObject(json)
        val tag = request.getString("id")
        if (request.optBoolean("end")) {
            manager.cancel(tag, NOTIFICATION)
        } else {
            // An update keeps the start of the activity it replaces.
            val started = current(manager).firstOrNull { it.tag == tag }
                ?.notification?.extras?.getLong(STARTED)
                ?: System.currentTimeMillis()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            val builder = Notification.Builder(context, request.optString("channel", "default"))
                .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_popup_sync)
                .setContentTitle(request.optString("title"))
                .setContentText(request.optString("body"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(started)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setContentIntent(launch)
            request.optJSONObject("progress")?.let {
                val max = it.optInt("max")
                builder.setProgress(max, it.optInt("value"), max <= 0)
            }
            builder.extras.putLong(STARTED, started)
            try {
                manager.notify(tag, NOTIFICATION, builder.build())
            } catch (e: SecurityException) {
                // Without the notification permission nothing is posted, and the report says so.
                Log.w("exact", "activity $tag: $e")
            }
        }
        report()
    }

    private fun current(manager: NotificationManager): List<StatusBarNotification> =
        manager.activeNotifications.filter { it.id == NOTIFICATION && it.notification.extras.containsKey(STARTED) }

    // Tells the engine which activities are on screen, oldest first.
    private fun report() {
        val manager = application?.getSystemService(NotificationManager::class.java) ?: return
        val ordered = current(manager).sortedWith(StartedOrder<StatusBarNotification>())
        Exact.activities(JSONArray(ordered.map { it.tag }).toString())
    }
}
