/*
 * Stand-in for kotlinx.coroutines' CoroutineDispatcher: runs a block in a context. The context
 * reaches a dispatcher under two names (TaskContext, ExecutionContext); a dispatcher overrides the
 * dispatch form its callers use, and the other form hands the block on to it.
 * limitedDispatch gives a view of this dispatcher (kotlinx's LimitedDispatcher) that runs at most
 * the given number of its blocks at once.
 */
package unnamed;

import java.util.ArrayDeque;

public abstract class TaskDispatcher implements TaskContext {
    // A dispatcher that overrides only the ExecutionContext form gets the block there.
    public void dispatch(TaskContext context, Runnable block) {
        dispatch(context instanceof ExecutionContext ? (ExecutionContext) context : null, block);
    }

    // A dispatcher that overrides only the TaskContext form gets the block there.
    public void dispatch(ExecutionContext context, Runnable block) {
        dispatch(context instanceof TaskContext ? (TaskContext) context : null, block);
    }

    public TaskDispatcher limitedDispatch(int parallelism) {
        MetadataParser.checkParallelism(parallelism);
        return new Limited(this, parallelism);
    }

    // Queues the blocks and keeps at most `parallelism` workers running on the parent; each worker
    // runs queued blocks until the queue is empty.
    private static final class Limited extends TaskDispatcher {
        private final TaskDispatcher parent;
        private final int parallelism;
        private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        private int running;

        Limited(TaskDispatcher parent, int parallelism) {
            this.parent = parent;
            this.parallelism = parallelism;
        }

        @Override
        public void dispatch(TaskContext context, Runnable block) {
            if (enqueue(block)) parent.dispatch(context, this::work);
        }

        @Override
        public void dispatch(ExecutionContext context, Runnable block) {
            if (enqueue(block)) parent.dispatch(context, this::work);
        }

        // Adds the block; true when a new worker is to be started for it.
        private synchronized boolean enqueue(Runnable block) {
            queue.addLast(block);
            if (running >= parallelism) return false;
            running++;
            return true;
        }

        private synchronized Runnable next() {
            Runnable block = queue.pollFirst();
            if (block == null) running--;
            return block;
        }

        private void work() {
            for (Runnable block = next(); block != null; block = next()) {
                block.run();
            }
        }
    }
}
