/*
 * Forwards each Choreographer frame to Natives together with the frame time in nanoseconds. Kind 0
 * polls frames, and any other kind flushes scheduled work.
 */
package unnamed;

import android.view.Choreographer;

import dev.exact.canvas.Natives;

public final class NativeFrameCallback implements Choreographer.FrameCallback {
    public final byte kind;
    public final Natives natives;

    public NativeFrameCallback(Natives natives, byte kind) {
        this.kind = kind;
        this.natives = natives;
    }

    @Override
    public final void doFrame(long timeNanos) {
        // Any kind other than 0 takes the flush path.
        switch (this.kind) {
            case 0:
                Natives.pollFrames(this.natives, timeNanos);
                return;
            default:
                Natives.flushScheduled(this.natives, timeNanos);
                return;
        }
    }
}
