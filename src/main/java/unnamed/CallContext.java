/*
 * The reply channel of one presence check: each reply object is sent to the engine under the
 * request's call id (Presence.answer).
 */
package unnamed;

import dev.exact.canvas.Presence;

import org.json.JSONObject;

public final class CallContext implements ResultCallback<Object, Object> {
    public final byte kind;
    public final long call;

    public CallContext(byte kind, long call) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public Object invoke(Object reply) {
        return Presence.answer(call, (JSONObject) reply);
    }
}
