/*
 * Stand-in for kotlinx.coroutines' DefaultScheduler: the one shared worker pool behind the
 * default and I/O dispatchers. Blocks marked blocking (I/O) get a thread of their own up to
 * SchedulerConfig.maxPoolSize threads, idle ones being reused; other blocks share as many threads
 * as there are processors (at least two). Workers are daemon threads named
 * DefaultDispatcher-worker-N.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ColorsHolder {
    public static final ColorsHolder instance = new ColorsHolder();

    public final WorkerPool scheduler = new WorkerPool(Math.max(2, Runtime.getRuntime().availableProcessors()),
            SchedulerConfig.maxPoolSize);

    private ColorsHolder() {
    }

    public static final class WorkerPool {
        // Idle workers end after this long, as the coroutine scheduler's idle workers do.
        private static final long IDLE_SECONDS = 60;

        private final AtomicInteger workers = new AtomicInteger();
        private final ThreadPoolExecutor cpu;
        private final ThreadPoolExecutor blocking;

        WorkerPool(int corePoolSize, int maxPoolSize) {
            ThreadFactory factory = block -> {
                Thread thread = new Thread(block, "DefaultDispatcher-worker-" + workers.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
            cpu = new ThreadPoolExecutor(corePoolSize, corePoolSize, IDLE_SECONDS, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), factory);
            cpu.allowCoreThreadTimeOut(true);
            blocking = new ThreadPoolExecutor(0, maxPoolSize, IDLE_SECONDS, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), factory);
        }

        /**
         * Runs the block on a worker. blocking says the block may block its thread (I/O), so it
         * does not take one of the shared processor threads. tailDispatch (run right after the
         * current block on the same worker) is a scheduling hint: both pools keep one queue in
         * arrival order, so the block goes behind the blocks already queued either way.
         */
        public void dispatch(Runnable block, boolean blocking, boolean tailDispatch) {
            (blocking ? this.blocking : cpu).execute(block);
        }
    }
}
