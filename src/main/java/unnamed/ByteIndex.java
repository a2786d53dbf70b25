/*
 * One no-argument callback class for several initializers, chosen by the kind byte: kind 18 makes
 * the starting window's main-thread handler.
 */
package unnamed;

import dev.exact.canvas.StartingWindow;

public final class ByteIndex implements Callback {
    public final byte kind;

    public ByteIndex(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 18:
                return StartingWindow.createMain();
            default:
                throw new IllegalStateException("ByteIndex kind " + kind);
        }
    }
}
