/*
 * Holds one audio-focus request: its type, its audio attributes, whether to pause when ducked, and
 * the callback that receives its events. AudioFocus reads these through the $canvas accessors, and
 * release passes the claim to AudioFocus.release$canvas.
 */
package dev.exact.canvas;

import android.media.AudioAttributes;

import unnamed.ResultCallback;

public final class AudioClaim {
    private final AudioAttributes attributes;
    private final boolean pauseWhenDucked;
    private final ResultCallback events;
    private final String type;

    public AudioClaim(String type, AudioAttributes attributes, boolean pauseWhenDucked, ResultCallback events) {
        this.type = type;
        this.attributes = attributes;
        this.pauseWhenDucked = pauseWhenDucked;
        this.events = events;
    }

    public final AudioAttributes getAttributes$canvas() {
        return this.attributes;
    }

    public final ResultCallback getEvents$canvas() {
        return this.events;
    }

    public final boolean getPauseWhenDucked$canvas() {
        return this.pauseWhenDucked;
    }

    public final String getType$canvas() {
        return this.type;
    }

    public final void release() {
        AudioFocus.INSTANCE.release$canvas(this);
    }
}
