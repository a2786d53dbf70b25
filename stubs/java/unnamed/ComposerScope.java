/*
 * Stand-in for the UI toolkit's composer: a slot list read and written through a cursor, a stack
 * of open groups, the nodes emitted so far, the values provided to the content, and the reader,
 * change writer and invalidations that deactivating a group touches.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ComposerScope {
    public final List<Object> slots = new ArrayList<>();
    public int slotCursor;
    public final ArrayDeque<Object> groups = new ArrayDeque<>();
    public final List<Object> nodes = new ArrayList<>();
    public final ArrayDeque<Object> provided = new ArrayDeque<>();
    public int groupNodeCount;
    public boolean inserting;
    public boolean reusing;
    public int reusingGroup = -1;
    public GroupReader reader = new GroupReader();
    public ChangeWriter changeWriter = new ChangeWriter();
    public final List<Object> invalidations = new ArrayList<>();

    /**
     * Whether the content must run: when the force bit is set, when parameters changed, or while
     * inserting (nothing to skip to).
     */
    public boolean skipping(int forceBit, boolean parametersChanged) {
        return forceBit != 0 || parametersChanged || inserting;
    }

    /** Reads the next slot; a slot never filled reads as NoOpHolder.EMPTY. */
    public Object nextSlot() {
        Object value = slotCursor < slots.size() ? slots.get(slotCursor) : NoOpHolder.EMPTY;
        slotCursor++;
        return value;
    }

    /** Writes the slot just read by nextSlot. */
    public void updateSlot(Object value) {
        int index = slotCursor - 1;
        while (slots.size() <= index) {
            slots.add(NoOpHolder.EMPTY);
        }
        slots.set(index, value);
    }

    /** Whether value differs from the one remembered at this position; remembers the new one. */
    public boolean changed(Object value) {
        if (!Objects.equals(nextSlot(), value)) {
            updateSlot(value);
            return true;
        }
        return false;
    }

    /** Like changed, comparing by identity. */
    public boolean changedInstance(Object value) {
        if (nextSlot() != value) {
            updateSlot(value);
            return true;
        }
        return false;
    }

    public void startKeyGroup(Object key) {
        groups.push(key == null ? NoOpHolder.EMPTY : key);
        groupNodeCount = 0;
    }

    public void startReplaceable(int key) {
        startKeyGroup(key);
    }

    public void endReplaceable(boolean isNode) {
        groups.pop();
    }

    public void skipToGroupEnd() {
        reader.skipToGroupEnd();
    }

    public void skipReaderToGroupEnd() {
        reader.skipToGroupEnd();
    }

    /** Adds a node to the composition. */
    public void emit(Object node) {
        nodes.add(node);
        groupNodeCount++;
    }

    /** The same as skipping, under the names restart lambdas call it by. */
    public boolean shouldRun(int forceBit, boolean parametersChanged) {
        return skipping(forceBit, parametersChanged);
    }

    public boolean shouldExecute(int forceBit, boolean parametersChanged) {
        return skipping(forceBit, parametersChanged);
    }

    /** The remembered value at this position (NoOpHolder.EMPTY when none). */
    public Object rememberedValue() {
        return nextSlot();
    }

    public void updateRememberedValue(Object value) {
        updateSlot(value);
    }
}
