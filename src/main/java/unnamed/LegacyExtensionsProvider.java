/*
 * Extensions provider for older API levels. register only posts a QueuedAction for the listener
 * onto the given executor, query and list always throw UnsupportedOperationException, and
 * unregister does nothing.
 */
package unnamed;

import dev.exact.canvas.ExactActivity;

import java.util.List;
import java.util.concurrent.Executor;

public class LegacyExtensionsProvider implements ExtensionsApi {
    @Override
    public void register(ExactActivity exactActivity, Executor executor, ResultListener resultConsumer) {
        executor.execute(new QueuedAction(resultConsumer, (byte) 18));
    }

    @Override
    public ExtensionSnapshot query(ExactActivity exactActivity) {
        throw new UnsupportedOperationException("Extensions version must be at least 9");
    }

    @Override
    public void unregister(ResultListener resultConsumer) {
    }

    @Override
    public List list() {
        throw new UnsupportedOperationException("Extensions version must be at least 6");
    }
}
