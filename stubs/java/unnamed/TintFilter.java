/*
 * Stand-in for the UI toolkit's ColorFilter: wraps an android ColorFilter.
 */
package unnamed;

import java.util.Objects;

public final class TintFilter {
    public final android.graphics.ColorFilter filter;

    public TintFilter(android.graphics.ColorFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TintFilter && Objects.equals(((TintFilter) o).filter, filter);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filter);
    }
}
