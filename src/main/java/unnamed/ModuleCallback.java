/*
 * The failure path of one presence check: (code, message) is answered with status "failed"
 * through the request's reply channel (Presence.failed).
 */
package unnamed;

import dev.exact.canvas.Presence;

public final class ModuleCallback implements ErrorCallback<Object, Object, Object> {
    public final CallContext answer;
    public final byte kind;

    public ModuleCallback(CallContext answer, byte kind) {
        this.answer = answer;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object code, Object message) {
        return Presence.failed(answer, (String) code, (String) message);
    }
}
