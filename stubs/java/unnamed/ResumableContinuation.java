/*
 * Stand-in for kotlinx.coroutines' CancellableContinuationImpl: resumed at most once, with a token for a tried resume.
 */
package unnamed;

public class ResumableContinuation {
    public final TaskContext context;
    public final Callback<Object> onResume;
    public boolean resumed;
    public boolean cancelled;
    public Object result;
    public TripleCallback cancellationHandler;

    public ResumableContinuation(TaskContext context, Callback<Object> onResume) {
        this.context = context;
        this.onResume = onResume;
    }

    public synchronized void onCancellation(QueueSegment segment, int index) {
        cancelled = true;
    }

    /** Takes the value if not resumed or cancelled yet; the token then lets completeResume finish. */
    public synchronized ResumeToken tryResume(Object value, TripleCallback onCancellation) {
        if (resumed || cancelled) return null;
        resumed = true;
        result = value;
        cancellationHandler = onCancellation;
        return ResumeToken.RESUMED;
    }

    public void completeResume(Object token) {
        if (token == ResumeToken.RESUMED && onResume != null) onResume.invoke();
    }

    public synchronized boolean cancel(Throwable cause) {
        if (resumed || cancelled) return false;
        cancelled = true;
        result = new ResultFailure(cause);
        return true;
    }

    public void resumeWith(Object value) {
        synchronized (this) {
            if (resumed || cancelled) return;
            resumed = true;
            result = value;
        }
        if (onResume != null) onResume.invoke();
    }
}
