/*
 * Coroutine frame that saves the resumed result and re-enters owner.execute with itself. Setting
 * the label's sign bit lets execute recognize a resumption rather than a fresh call.
 */
package unnamed;

public final class SuspendResultContinuation extends ContinuationFrame {
    public Object result;
    public final SuspendOwner owner;
    public int label;

    public SuspendResultContinuation(final SuspendOwner owner, final ContinuationFrame completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.label |= Integer.MIN_VALUE;
        this.result = result;
        return this.owner.execute(null, null, (ContinuationFrame)this);
    }
}
