/*
 * Answers a presence check whose item is absent: status "read" with no value (Presence.absent).
 */
package unnamed;

import dev.exact.canvas.Presence;

import org.json.JSONException;

public final class NotFoundCallback implements Callback<Object> {
    public final CallContext answer;
    public final byte kind;

    public NotFoundCallback(CallContext answer, byte kind) {
        this.answer = answer;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            return Presence.absent(answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
