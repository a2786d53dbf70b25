/*
 * One window-layout snapshot: the display features (folds, hinges) it holds.
 */
package unnamed;

import java.util.List;

public final class ExtensionSnapshot {
    public final List features;

    public ExtensionSnapshot(List features) {
        this.features = features;
    }
}
