/*
 * Stand-in for Kotlin's SuspendLambda as a restricted block: a suspend block of a given arity that
 * is its own continuation, resuming into the completion it was made with.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class SuspendBlock implements ContinuationRef {
    public final int arity;
    public final ContinuationRef completion;

    public SuspendBlock(int arity, ContinuationRef completion) {
        this.arity = arity;
        this.completion = completion;
    }

    /** Runs the block's state machine with the result it resumes with. */
    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return completion != null ? completion.getContext() : EmptyCoroutineContext.INSTANCE;
    }
}
