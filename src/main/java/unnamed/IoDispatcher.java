/*
 * Singleton dispatcher that hands every task to the shared scheduler in ColorsHolder. It caps
 * limited views at the pool size.
 */
package unnamed;

public final class IoDispatcher extends TaskDispatcher {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public final void dispatch(ExecutionContext context, Runnable runnable) {
        ColorsHolder.instance.scheduler.dispatch(runnable, true, false);
    }

    @Override
    public final TaskDispatcher limitedDispatch(int parallelism) {
        MetadataParser.checkParallelism(parallelism);
        // A limit at or above maxPoolSize cannot restrict anything, so the dispatcher returns
        // itself.
        return parallelism >= SchedulerConfig.maxPoolSize ? this : super.limitedDispatch(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
