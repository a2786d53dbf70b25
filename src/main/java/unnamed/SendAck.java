/*
 * A no-argument Boolean callback that carries a subject and a long value, chosen by the kind byte:
 * kind 2 tells whether a native view's size send still belongs to the view's current attachment.
 */
package unnamed;

import dev.exact.canvas.NativeViewSizing;

import kotlin.jvm.functions.Function0;

public final class SendAck implements Callback<Boolean>, Function0<Boolean> {
    public final byte kind;
    public final Object subject;
    public final long value;

    public SendAck(Object subject, long value, byte kind) {
        this.subject = subject;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Boolean invoke() {
        switch (kind) {
            case 2:
                return NativeViewSizing.isCurrent((NativeViewSizing) subject, value);
            default:
                throw new IllegalStateException("SendAck kind " + kind);
        }
    }
}
