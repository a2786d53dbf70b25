/*
 * Stand-in for androidx.activity's OnBackPressedDispatcher as far as lifecycle-bound registrations go.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class CancellableDispatcher {
    public final List<CancelHandle> cancellables = new ArrayList<>();

    public void addCancellable(CancelHandle cancellable) {
        cancellables.add(cancellable);
    }

    public void removeCancellable(CancelHandle cancellable) {
        cancellables.remove(cancellable);
    }
}
