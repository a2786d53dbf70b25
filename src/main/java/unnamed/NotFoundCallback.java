/*
 * A no-argument callback for the "nothing found" outcomes, chosen by the kind byte: kind 0 answers
 * a feedback capture that had nothing to copy with null, and kind 6 tells a presence call that the
 * item is absent.
 */
package unnamed;

import org.json.JSONObject;

import dev.exact.canvas.ExactReply;
import dev.exact.canvas.Presence;

public final class NotFoundCallback implements Callback<Object> {
    public final byte kind;
    public final Object subject;

    public NotFoundCallback(Object subject, byte kind) {
        this.subject = subject;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            switch (kind) {
                case 0:
                    // The lone "exact:answer" key makes the reply's value a plain null.
                    ((ExactReply) subject).send(new JSONObject().put("exact:answer", JSONObject.NULL));
                    return kotlin.Unit.INSTANCE;
                case 6:
                    return Presence.absent((CallContext) subject);
                default:
                    throw new IllegalStateException("NotFoundCallback kind " + kind);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
