/*
 * Stand-in for R8-merged no-argument lambdas chosen by a kind byte; kind 5 is the default of the
 * platform view local, which fails when nobody provided it. Called with one argument (the default
 * handler, kind 0) it takes the value and returns Unit.
 */
package unnamed;

public final class ByteRowLookup implements Callback, ResultCallback {
    public final byte kind;

    public ByteRowLookup(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 5) {
            CompositionLocals.missingLocal("LocalView");
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object value) {
        return kotlin.Unit.INSTANCE;
    }
}
