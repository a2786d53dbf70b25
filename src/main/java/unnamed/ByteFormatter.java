/*
 * Formats one byte as two lowercase hex digits (Presence.hex), for joining a digest into an alias.
 */
package unnamed;

import dev.exact.canvas.Presence;

public final class ByteFormatter implements ResultCallback<Object, Object> {
    public final byte kind;

    public ByteFormatter(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object b) {
        return Presence.hex((Byte) b);
    }
}
