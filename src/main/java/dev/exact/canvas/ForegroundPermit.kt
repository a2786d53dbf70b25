/*
 * Sealed set of permits accepted by ForegroundServices.claim, where any non-null permit allows a
 * start while the app is not visible.
 */
package dev.exact.canvas

import android.content.Intent

/**
 * What lets a foreground service start while the app is not in front.
 * [Consent] carries the result a media projection start needs.
 */
sealed class ForegroundPermit {
    class Consent(val resultCode: Int, val data: Intent) : ForegroundPermit()
    object NotificationAction : ForegroundPermit()
    object Push : ForegroundPermit()
}
