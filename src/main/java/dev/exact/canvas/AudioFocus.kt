/*
 * Asks Android for audio focus on behalf of claims. A claim's type is an audio session type:
 * "playback" (and "play-and-record", "auto") holds focus, "transient" asks for a short focus that
 * lets others duck, "transient-solo" a short exclusive one, and any other type ("ambient") mixes
 * with others and asks for nothing. The claim's events hear "active" when focus is held,
 * "interrupted" when it is lost for a while (or ducked, for a claim that pauses when ducked) and
 * "inactive" when it is refused or lost for good. Events arrive on the main thread; a released
 * claim hears nothing more.
 */
package dev.exact.canvas

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import unnamed.ResultCallback

object AudioFocus {
    @Volatile
    var application: Context? = null

    private val main = Handler(Looper.getMainLooper())

    // The platform request of each claim that asked for focus, until it is released.
    private val requests = HashMap<AudioClaim, AudioFocusRequest>()

    /** Makes a claim and asks for its focus at once; release it when the audio stops. */
    fun claim(
        type: String,
        attributes: AudioAttributes,
        pauseWhenDucked: Boolean,
        events: ResultCallback<String, *>,
    ): AudioClaim {
        val claim = AudioClaim(type, attributes, pauseWhenDucked, events)
        val gain = gain(type)
        if (gain == null) {
            tell(claim, "active")
            return claim
        }
        val manager = application?.getSystemService(AudioManager::class.java)
        if (manager == null) {
            tell(claim, "inactive")
            return claim
        }
        val request = AudioFocusRequest.Builder(gain)
            .setAudioAttributes(attributes)
            .setWillPauseWhenDucked(pauseWhenDucked)
            .setOnAudioFocusChangeListener({ change -> changed(claim, change) }, main)
            .build()
        synchronized(requests) { requests[claim] = request }
        val granted = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!granted) synchronized(requests) { requests.remove(claim) }
        tell(claim, if (granted) "active" else "inactive")
        return claim
    }

    internal fun release(claim: AudioClaim) {
        val request = synchronized(requests) { requests.remove(claim) } ?: return
        application?.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(request)
    }

    // The focus gain a session type asks for; null for a type that mixes and asks for none.
    internal fun gain(type: String): Int? = when (type) {
        "playback", "play-and-record", "auto" -> AudioManager.AUDIOFOCUS_GAIN
        "transient" -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        "transient-solo" -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        else -> null
    }

    private fun changed(claim: AudioClaim, change: Int) {
        // A claim released before the change arrived hears nothing.
        if (synchronized(requests) { claim !in requests }) return
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> tell(claim, "active")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> tell(claim, "interrupted")
            // Android ducks by itself unless the claim pauses when ducked.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                if (claim.`getPauseWhenDucked$canvas`()) tell(claim, "interrupted")
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Focus lost for good is given up, so the claim stays inactive until it asks again.
                release(claim)
                tell(claim, "inactive")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun tell(claim: AudioClaim, state: String) {
        val events = claim.`getEvents$canvas`() as ResultCallback<String, *>?
        main.post { events?.invoke(state) }
    }
}
