/*
 * Stand-in for Kotlin's SuspendLambda: a suspend block of a given arity that is its own
 * continuation, resuming into the completion it was made with.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class SuspendBlockBase implements ContinuationRef {
    public final int arity;
    public final ContinuationRef completion;

    public SuspendBlockBase(int arity, ContinuationRef completion) {
        this.arity = arity;
        this.completion = completion;
    }

    /** A fresh copy of the block for value, resuming into completion. */
    public abstract ContinuationRef create(Object value, ContinuationRef completion);

    /** Runs the block's state machine with the result it resumes with. */
    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return completion != null ? completion.getContext() : EmptyCoroutineContext.INSTANCE;
    }
}
