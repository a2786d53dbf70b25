/*
 * Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl: a suspend frame that resumes its completion with its result.
 */
package unnamed;

public abstract class ContinuationBase {
    public static final Object SUSPENDED = new Object();
    public final ContinuationBase completion;

    public ContinuationBase(ContinuationBase completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    /** Runs the frame with the result; unless it suspended, its outcome resumes the completion. */
    public void resume(Object result) {
        Object outcome = invokeSuspend(result);
        if (outcome != SUSPENDED && completion != null) completion.resume(outcome);
    }
}
