/*
 * Wraps a resumable continuation that is waiting on a MutexState, and passes cancellation,
 * context, cancel, resume and completion calls to it unchanged. Only tryResume adds behaviour: it
 * gives the delegate an OwnerReleaseHandler for this mutex, and if the resume succeeds it clears
 * the mutex's OWNER field.
 */
package unnamed;

import kotlin.Unit;

public final class CoroutineDelegate implements CancellableResume, SegmentWaiter {
    public final MutexState owner;
    public final ResumableContinuation delegate;

    public CoroutineDelegate(MutexState mutexState, ResumableContinuation continuation) {
        this.owner = mutexState;
        this.delegate = continuation;
    }

    @Override
    public final void onCancellation(QueueSegment segment, int index) {
        this.delegate.onCancellation(segment, index);
    }

    @Override
    public final TaskContext getContext() {
        return this.delegate.context;
    }

    @Override
    public final ResumeToken tryResume(Object value, TripleCallback callback) {
        Unit unit = (Unit) value;
        MutexState mutexState = this.owner;
        OwnerReleaseHandler releaseHandler = new OwnerReleaseHandler(mutexState, this);
        // A non-null token means the delegate accepted the resume, and only then is OWNER set to
        // null. A failed resume leaves the owner field as it was.
        ResumeToken token = this.delegate.tryResume(unit, releaseHandler);
        if (token != null) {
            MutexState.OWNER.set(mutexState, null);
        }
        return token;
    }

    @Override
    public final boolean cancel(Throwable cause) {
        return this.delegate.cancel(cause);
    }

    @Override
    public final void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }

    @Override
    public final void completeResume(Object token) {
        this.delegate.completeResume(token);
    }
}
