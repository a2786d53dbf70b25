/*
 * A no-argument callback that carries a subject and an argument, chosen by the kind byte: kind 13
 * removes a camera-clip observer from its track registry.
 */
package unnamed;

import dev.exact.canvas.Tracks;

public final class FinishCallback implements Callback<Object> {
    public final byte kind;
    public final Object subject;
    public final Object arg;

    public FinishCallback(Object subject, Object arg, byte kind) {
        this.subject = subject;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 13:
                return Tracks.releaseClipObserver((Tracks) subject, (ComposeLambda) arg);
            default:
                throw new IllegalStateException("FinishCallback kind " + kind);
        }
    }
}
