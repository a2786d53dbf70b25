/*
 * Stand-in for R8-merged no-argument factories chosen by a kind byte; kind 3 makes the path
 * measure of a vector path.
 */
package unnamed;

public final class DefaultFactory implements Callback {
    public final byte kind;

    public DefaultFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 3) {
            return new MeasureHandle();
        }
        throw new IllegalStateException("no factory of kind " + kind);
    }
}
