/*
 * One frame callback class for several receivers, chosen by the kind byte: kind 2 hands the frame
 * time to Turns.
 */
package unnamed;

import android.view.Choreographer;

import dev.exact.canvas.Turns;

public final class FlingFrameCallback implements Choreographer.FrameCallback {
    public final Object subject;
    public final byte kind;

    public FlingFrameCallback(Object subject, byte kind) {
        this.subject = subject;
        this.kind = kind;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        switch (kind) {
            case 2:
                Turns.onFrame((Turns) subject, frameTimeNanos);
                return;
            default:
                throw new IllegalStateException("FlingFrameCallback kind " + kind);
        }
    }
}
