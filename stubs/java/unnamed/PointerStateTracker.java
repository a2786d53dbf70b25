/*
 * Stand-in for the UI toolkit's record of which pointers are down, by pointer id.
 */
package unnamed;

import android.util.SparseBooleanArray;

public final class PointerStateTracker {
    public final SparseBooleanArray down = new SparseBooleanArray();
}
