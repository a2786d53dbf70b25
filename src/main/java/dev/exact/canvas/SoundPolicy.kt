/*
 * Maps a mode string to audio attributes, an optional focus request and a ringer rule, and builds
 * the platform AudioAttributes from the stored usage and content type.
 */
package dev.exact.canvas

import android.media.AudioAttributes

/** The sound policy per mode: audio attributes, the focus to ask for, and whether the ringer mode is obeyed. */
data class SoundPolicy(val usage: Int, val content: Int, val focus: String?, val obeyRinger: Boolean) {
    fun attributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(usage).setContentType(content).build()

    companion object {
        // Any mode other than the two playback strings gets sonification usage, asks for no focus
        // and obeys the ringer.
        fun of(mode: String): SoundPolicy = when (mode) {
            "playback" ->
                SoundPolicy(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC, "playback", false)
            // Mixes with others — no focus ask.
            "playback-mix" ->
                SoundPolicy(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC, null, false)
            else ->
                SoundPolicy(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION, AudioAttributes.CONTENT_TYPE_SONIFICATION, null, true)
        }
    }
}
