/*
 * Stand-in for R8-merged one-argument lambdas chosen by a kind byte; kind 1 is a semantics block
 * that sets nothing beyond what the node already has, and every kind returns Unit.
 */
package unnamed;

public final class DefaultAction implements ResultCallback {
    public final byte kind;

    public DefaultAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object receiver) {
        return kotlin.Unit.INSTANCE;
    }
}
