/*
 * Ties one cancellable task to a lifecycle. Every ON_START builds a fresh task from the factory,
 * ON_STOP cancels it, and ON_DESTROY runs cancel. cancel detaches from both the lifecycle and the
 * dispatcher. The observer is registered in the constructor, so events start flowing as soon as
 * the object exists.
 */
package unnamed;

public final class LifecycleCancellable implements LifecycleWatcher, CancelHandle {
    public final CancellableFactory factory;
    public final LifecycleSource lifecycle;
    public final CancellableDispatcher dispatcher;
    public CancellableTask currentTask;

    public LifecycleCancellable(
            final CancellableFactory factory,
            final LifecycleSource lifecycle,
            final CancellableDispatcher dispatcher) {
        super();
        this.factory = factory;
        this.lifecycle = lifecycle;
        this.dispatcher = dispatcher;
        lifecycle.addObserver(this);
    }

    @Override
    public final void cancel() {
        // Detaching first ensures later lifecycle events cannot create a new task after
        // cancellation.
        this.lifecycle.removeObserver(this);
        this.dispatcher.removeCancellable(this);
        CancellableTask task = this.currentTask;
        if (task != null) {
            task.cancel();
        }

        this.currentTask = null;
    }

    @Override
    public final void onStateChanged(final LifecycleHolder source, final LifecycleEvent event) {
        if (event == LifecycleEvent.ON_START) {
            this.currentTask = this.factory.create(this.dispatcher);
        } else {
            if (event == LifecycleEvent.ON_STOP) {
                CancellableTask task = this.currentTask;
                if (task != null) {
                    task.cancel();
                    return;
                }
            } else if (event == LifecycleEvent.ON_DESTROY) {
                this.cancel();
            }
        }
    }
}
