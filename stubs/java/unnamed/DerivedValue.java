/*
 * Stand-in for the UI toolkit runtime's DerivedSnapshotState: a value computed by a block, with an
 * optional equality policy; each read runs the block.
 */
package unnamed;

public final class DerivedValue implements ComposeState {
    public final Callback calculation;
    public final Object policy;

    public DerivedValue(Callback calculation, Object policy) {
        this.calculation = calculation;
        this.policy = policy;
    }

    @Override
    public Object getValue() {
        return calculation.invoke();
    }
}
