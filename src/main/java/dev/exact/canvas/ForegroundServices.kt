/*
 * Checks a foreground service claim in a fixed order (declaration, agent refusal, media consent,
 * runtime permissions, visibility). It then records the claim for the agent, joins an already
 * running service, or starts the service with a type mask. Every accepted claim is kept in
 * Claims.held.
 */
package dev.exact.canvas

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import org.json.JSONException

/**
 * Starts the app's foreground services and keeps the claims held on them.
 */
class ForegroundServices(
    private val application: Context,
    private val extension: String,
    private val agent: () -> Boolean,
) {
    /**
     * When set, every claim made while agent() is true is refused with this text as the reason.
     */
    var refusing: String? = null

    /** Claims the [kind] service for [types]; returns null, after logging why, when it is refused. */
    @Throws(JSONException::class)
    fun claim(
        kind: String,
        types: Set<String>,
        namespace: String,
        permit: ForegroundPermit? = null,
        decorate: (Notification.Builder) -> Unit = {},
        onText: (String) -> Unit = {},
        onClaim: (ForegroundClaim) -> Unit = {},
    ): ForegroundClaim? {
        val headless = agent()
        fun refuse(reason: String): Nothing? {
            Log.i("exact", "foreground service ${types.joinToString("|")}: refused: $reason")
            return null
        }
        // The service and every requested type must be declared by the app.
        if (!declared(kind)) return refuse("the app's lines declare no $kind service")
        types.firstOrNull { !declared(kind, it) }?.let {
            return refuse("the app's lines declare no $it type on the $kind service")
        }

        // Only the agent path consults refusing, and it records the refused claim with Claims.told
        // before returning null.
        if (headless) refusing?.let { reason ->
            Claims.told(application, extension, kind, types, false, reason)
            return refuse(reason)
        }

        // A media projection needs a granted consent result.
        if ("mediaProjection" in types &&
            (permit as? ForegroundPermit.Consent)?.resultCode != Activity.RESULT_OK) {
            return refuse("SecurityException: mediaProjection needs the consent's result")
        }

        val holder = ForegroundClaim(
            application, kind, types, namespace, permit, extension,
            decorate, onText, onClaim, headless,
        )
        // Agent claims skip the permission and visibility checks and never call
        // startForegroundService.
        if (headless) {
            Claims.told(application, extension, kind, types, true, null)
            Claims.held.add(holder)
            Claims.promoted(listOf(holder), types)
            return holder
        }

        // Runtime permissions the requested types need.
        if ("microphone" in types &&
            application.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return refuse("SecurityException: RECORD_AUDIO is not granted")
        }
        // Either the fine or the coarse location permission is enough.
        if ("location" in types &&
            application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return refuse("SecurityException: ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is not granted")
        }

        // Whether a claim not made by the agent already holds this service.
        val foreground = Claims.held.any { it.kind == kind && !it.agent }
        // Any non-null permit, not only a granted Consent, lets the claim go ahead while the app
        // is not visible.
        if (!foreground && !Extensions.visibleNow && permit == null) {
            return refuse("ForegroundServiceStartNotAllowedException: the app is not in front")
        }

        // Held before the start; dropped again if the start throws.
        Claims.held.add(holder)
        // A service already held by a non-agent claim is not started again; Claims.changed is
        // called with the new holder instead.
        if (foreground) {
            Claims.changed(holder)
            Log.i("exact", "foreground service ${types.joinToString("|")}: claimed")
            return holder
        }
        return try {
            // The mask is remembered for kind before the start and is also sent as the
            // dev.exact.foregroundTypes extra.
            val mask = Claims.mask(types)
            Claims.remember(kind, mask)
            application.startForegroundService(Intent(application, Claims.service(kind))
                .putExtra("dev.exact.foregroundTypes", mask))
            Log.i("exact", "foreground service ${types.joinToString("|")}: claimed")
            holder
        } catch (e: Exception) {
            // A failed start thus leaves no claim behind in Claims.held.
            Claims.held.remove(holder)
            refuse("${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Whether the app declares [type] on its [kind] service. */
    fun declared(kind: String, type: String): Boolean {
        return Claims.declared(application, kind, type)
    }

    fun declared(kind: String): Boolean {
        return Claims.declared(application, kind)
    }

    companion object {
        /** Records whether playback is promoted and reports a change. */
        fun playbackPromoted(active: Boolean) {
            // Returning early means executionChanged fires only when the recorded value actually
            // flips.
            if (Claims.playback == active) return
            Claims.playback = active; Exact.executionChanged()
        }
    }
}
