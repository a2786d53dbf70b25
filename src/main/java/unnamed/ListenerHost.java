/*
 * A host that configuration-change listeners can be added to and removed from.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.core.util.Consumer;

public interface ListenerHost {
    void addListener(Consumer<Configuration> listener);

    void removeListener(Consumer<Configuration> listener);
}
