/*
 * A source of window-layout snapshots for an activity: listeners register with an executor that
 * delivers the snapshots, and can query the current one or list what the source supports.
 */
package unnamed;

import dev.exact.canvas.ExactActivity;

import java.util.List;
import java.util.concurrent.Executor;

public interface ExtensionsApi {
    void register(ExactActivity activity, Executor executor, ResultListener listener);

    ExtensionSnapshot query(ExactActivity activity);

    void unregister(ResultListener listener);

    List list();
}
