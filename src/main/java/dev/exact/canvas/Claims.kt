/*
 * Tracks foreground claims in `held` and runs one ForegroundService per kind to carry the
 * non-agent ones. When a service reports through `started`, it is promoted into the foreground
 * with the union of its kind's claim types. `changed` and `release` later re-promote the service
 * or stop it. Agent claims never drive a service; their state goes straight to Exact through
 * `told` and `promoted`. A refused promotion or a destroyed service drops every non-agent claim of
 * the kind, marks it released and calls `lost`. Each change to `activeServices` is followed by
 * Exact.executionChanged so that `keepsExecution` can be read again.
 */
package dev.exact.canvas

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Foreground claims and the OS foreground services that carry them, one service per kind.
object Claims {
    // Live foreground claims, agent claims included.
    val held = ArrayList<ForegroundClaim>()
    // The running foreground service per kind.
    private val services = HashMap<String, ForegroundService>()

    /**
     * An intent extra that carries a type mask; `started` prefers it over the remembered mask.
     */
    const val EXTRA_TYPES = "dev.exact.foregroundTypes"

    // Set while agent playback keeps execution going on its own.
    var playback = false
    /**
     * Kinds whose service has passed startForeground in `promote`; `keepsExecution` counts only
     * claims of these kinds.
     */
    private val activeServices = HashSet<String>()
    /**
     * The last nonzero mask per kind, filled by `remember` and read by `started`.
     */
    private val lastMasks = HashMap<String, Int>()

    // True while playback runs or a non-agent claim is held by a started service.
    internal val keepsExecution: Boolean
        get() = playback || held.any { !it.agent && it.kind in activeServices }

    // Notification id per service kind.
    private val ids = mapOf("capture" to 0x4558_4301, "call" to 0x4558_4302, "location" to 0x4558_4303)

    // The service's `dev.exact.purpose` meta-data, else the app label.
    fun purpose(context: android.content.Context, kind: String): String =
        try {
            // With no meta-data, or no such string in it, the chain yields null and the app label
            // is used.
            context.packageManager
                .getServiceInfo(
                    ComponentName(context, service(kind)),
                    android.content.pm.PackageManager.GET_META_DATA,
                ).metaData
                ?.getString("dev.exact.purpose")
        } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
            // An undeclared service also falls back to the app label.
            null
        } ?: context.applicationInfo.loadLabel(context.packageManager).toString()

    // Foreground service type bits, by name.
    private fun bitOf(name: String): Int =
        when (name) {
            "mediaProjection" -> 0x20 // ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            "microphone" -> 0x80 // FOREGROUND_SERVICE_TYPE_MICROPHONE
            "phoneCall" -> 0x4 // FOREGROUND_SERVICE_TYPE_PHONE_CALL
            "location" -> 0x8 // FOREGROUND_SERVICE_TYPE_LOCATION
            else -> 0
        }

    // Whether the manifest declares the service for `kind` with the foreground type `type`.
    fun declared(
        context: Context,
        kind: String,
        type: String,
    ): Boolean =
        try {
            // Unknown names map to 0 and give false, because a zero bit would otherwise always
            // match.
            val bit = bitOf(type)
            // Every bit of the type must be set. For example, "location" needs 0x8, so a service
            // declared with 0x20 or 0x80 gives (0xA0 and 0x8) = 0, which is false.
            bit != 0 &&
                (
                    context.packageManager
                        .getServiceInfo(ComponentName(context, service(kind)), 0)
                        .foregroundServiceType and bit
                ) == bit
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    // Whether the manifest declares the service for `kind` at all.
    fun declared(
        context: Context,
        kind: String,
    ): Boolean =
        try {
            // getServiceInfo throws NameNotFoundException when the component is not declared; its
            // result is not needed.
            context.packageManager.getServiceInfo(ComponentName(context, service(kind)), 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    // Starts the service in the foreground with the types its claims hold. On refusal every claim of
    // the kind is released, the service stopped, and each claim told why.
    private fun promote(
        service: ForegroundService,
        fallback: Int = 0,
    ) {
        try {
            val types = types(service.kind)
            // Falls back to the given mask when the claims name no known type.
            val declared = mask(types).takeIf { it != 0 } ?: fallback
            // For claims holding mediaProjection and microphone the mask is 0x20 or 0x80 = 0xA0.
            // The id is fixed per kind, so re-promotion replaces the same notification.
            service.startForeground(ids.getValue(service.kind), notification(service), declared)
            // The kind is marked active only after startForeground returns, so a refused start is
            // never counted by `keepsExecution`.
            activeServices.add(service.kind)
            Exact.executionChanged()
            // The granted set is the union of these same claims' types, so each claim not yet told
            // of its current types is notified.
            promoted(held.filter { it.kind == service.kind && !it.agent }, types)
        } catch (e: Exception) {
            // Any exception lands here, including ids.getValue failing for a kind with no
            // notification id.
            val reason = "${e.javaClass.simpleName}: ${e.message}"
            Log.i("exact", "foreground service ${service.kind}: refused: $reason")
            val wake = held.filter { it.kind == service.kind && !it.agent }
            // Claims leave `held` and are flagged released before `stop` and `lost`, so a pending
            // `promoted` post skips them.
            held.removeAll(wake)
            wake.forEach { it.released = true }
            stop(service)
            wake.forEach { it.lost(reason) }
        }
    }

    // The service's ongoing notification: purpose as title, a chronometer from the first claim, and a
    // tap that opens the app.
    private fun notification(service: ForegroundService): Notification {
        val kind = service.kind
        val label = purpose(service, kind)
        val nm = service.getSystemService(android.app.NotificationManager::class.java)
        val channelId = "exact.$kind"
        // The channel is created only when missing, so a later change of purpose label does not
        // rename an existing channel here.
        if (nm.getNotificationChannel(channelId) == null) {
            // One channel per kind; calls get high importance, the rest low.
            val importance =
                if (kind ==
                    "call"
                ) {
                    android.app.NotificationManager.IMPORTANCE_HIGH
                } else {
                    android.app.NotificationManager.IMPORTANCE_LOW
                }
            nm.createNotificationChannel(android.app.NotificationChannel(channelId, label, importance))
        }
        // This is null when the package has no launch activity, which leaves the notification
        // without a tap action.
        val launch =
            service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
                PendingIntent.getActivity(
                    service,
                    0,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        val builder =
            Notification
                .Builder(service, channelId)
                .setSmallIcon(service.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_btn_speak_now)
                .setContentTitle(label)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setContentIntent(launch)
        // Show the notification at once instead of letting the OS defer it.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        // The earliest-added non-agent claim still held sets the chronometer start.
        val desc = held.firstOrNull { it.kind == kind && !it.agent }
        if (desc != null) {
            builder
                .setWhen(desc.since)
                .setUsesChronometer(true)
                .setShowWhen(true)
            // The claim adds its own content to the notification.
            desc.notification(builder)
        }
        return builder.build()
    }

    // The union of the types held by non-agent claims of `kind`.
    private fun types(kind: String): Set<String> = held.filter { it.kind == kind && !it.agent }.flatMap { it.types }.toSet()

    // The foreground service type bits for the named types.
    fun mask(types: Set<String>): Int = types.fold(0) { acc, t -> acc or bitOf(t) }

    // A claim's types changed: tell an agent claim directly, else re-promote its service.
    fun changed(claim: ForegroundClaim) {
        // An agent claim has no service; it is granted its own types, so the all-granted test in
        // `promoted` passes for it.
        if (claim.agent) {
            promoted(listOf(claim), claim.types)
            return
        }
        // A non-agent claim whose kind has no registered service waits until `started` promotes
        // one.
        services[claim.kind]?.let { promote(it) }
    }

    // Drops a claim; the service is re-promoted while other claims of its kind remain, else stopped.
    @Throws(JSONException::class)
    fun release(claim: ForegroundClaim) {
        // The claim is removed first so the checks below no longer see it.
        held.remove(claim)
        if (claim.agent) {
            // An agent release is reported to Exact as unclaimed with no refusal, and no service
            // is touched.
            told(claim.application, claim.extension, claim.kind, claim.types, false, null)
            return
        }
        Log.i("exact", "foreground service ${claim.types.joinToString("|")}: released")
        // When no service is registered for the kind, nothing more happens.
        val service = services[claim.kind] ?: return
        if (held.any { it.kind == claim.kind && !it.agent }) {
            // Re-promotion recomputes the mask and the notification from the remaining claims.
            promote(service)
        } else {
            stop(service)
        }
    }

    // Remembers the last nonzero type mask for a kind.
    fun remember(
        kind: String,
        mask: Int,
    ) {
        // Zero is ignored, so an empty mask never overwrites a usable one.
        if (mask != 0) lastMasks[kind] = mask
    }

    /**
     * Unrecognised kinds map to the capture service.
     */
    fun service(kind: String): Class<out ForegroundService> =
        when (kind) {
            "call" -> ForegroundService.Call::class.java
            "location" -> ForegroundService.Location::class.java
            else -> ForegroundService.Capture::class.java
        }

    // A service was started. Promotes it when claims of its kind are held; otherwise it enters the
    // foreground only to satisfy the OS and is stopped at once.
    fun started(
        service: ForegroundService,
        intent: Intent? = null,
    ) {
        // Types from the intent, else the kind's remembered mask, else the manifest's on API 34+.
        val decl =
            intent?.getIntExtra(EXTRA_TYPES, 0)?.takeIf { it != 0 }
                ?: lastMasks[service.kind]?.takeIf { it != 0 }
                ?: if (Build.VERSION.SDK_INT >= 34) {
                    // This asks the OS for every type the manifest declares.
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                } else {
                    // Below API 34 a zero mask is passed. For example, with no intent extra and a
                    // remembered location mask of 0x8, decl is 0x8.
                    0
                }
        // The service is registered as the kind's current one only when claims exist; `promote`
        // uses decl only when the claims' types map to no bits.
        if (held.any { it.kind == service.kind && !it.agent }) {
            services[service.kind] = service
            promote(service, decl)
            return
        }
        try {
            // Without claims it still enters the foreground; a refusal here is only logged.
            service.startForeground(ids.getValue(service.kind), notification(service), decl)
        } catch (e: Exception) {
            Log.i("exact", "foreground service ${service.kind}: refused: ${e.javaClass.simpleName}: ${e.message}")
        }
        // This instance was never registered, so `stop` only removes its notification and stops
        // it.
        stop(service)
    }

    fun destroyed(service: ForegroundService) {
        // Only the current instance for the kind releases its claims.
        if (services[service.kind] !== service) return
        services.remove(service.kind)
        activeServices.remove(service.kind)
        // Claims are dropped and flagged released before executionChanged and `lost`, matching the
        // refusal path in `promote`.
        val wake = held.filter { it.kind == service.kind && !it.agent }
        held.removeAll(wake)
        wake.forEach { it.released = true }
        Exact.executionChanged()
        wake.forEach { it.lost("service destroyed") }
    }

    private fun stop(service: ForegroundService) {
        // Only the current instance for the kind clears the running state.
        if (services[service.kind] === service) {
            services.remove(service.kind)
            activeServices.remove(service.kind)
            Exact.executionChanged()
        }
        // The notification is removed along with leaving the foreground.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        // A zero lastStartId stops the service outright. Otherwise stopSelf(startId) stops it only
        // if no newer start request has arrived.
        when (service.lastStartId) {
            0 -> service.stopSelf()
            else -> service.stopSelf(service.lastStartId)
        }
    }

    // Publishes a claim's state to Exact.
    @Throws(JSONException::class)
    fun told(
        context: Context,
        extension: String,
        kind: String,
        types: Set<String>,
        claimed: Boolean,
        refused: String?,
    ) {
        // The text is the purpose string, resolved the same way as the notification title.
        val json =
            JSONObject()
                .put("extension", extension)
                .put("kind", kind)
                .put("types", JSONArray(types.toList()))
                .put("claimed", claimed)
                .put("text", purpose(context, kind))
        if (refused != null) json.put("refused", refused)
        // Sent to Exact as the prefix "exact-foreground-service:" followed by the JSON text.
        Exact.changed("exact-foreground-service:$json")
    }

    // Tells each live claim whose types are all granted, once per change of its types.
    fun promoted(
        claims: List<ForegroundClaim>,
        granted: Set<String>,
    ) {
        // `told` holds the type set last reported, so a claim is notified once per distinct set.
        // For example, a claim with {location} already told {location} is skipped until its types
        // change.
        val notify = claims.filter { !it.released && granted.containsAll(it.types) && it.told != it.types }
        // `told` is set now rather than on delivery, so a claim released before the post runs is
        // never retried.
        notify.forEach { it.told = it.types }
        // Delivered on the main looper; claims released by then are skipped.
        if (notify.isNotEmpty()) {
            Handler(Looper.getMainLooper()).post { notify.filter { !it.released }.forEach { it.promoted(it) } }
        }
    }
}
