/*
 * Stand-in for the UI toolkit's composer: a slot list read and written through a cursor, a stack
 * of open groups, the nodes emitted so far, the values provided to the content, and the reader,
 * change writer and invalidations that deactivating a group touches.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    /** The recompose scopes of the restart groups open now, innermost first. */
    public final ArrayDeque<ScopeHandle> restartScopes = new ArrayDeque<>();

    /**
     * Opens a restart group: its scope sits in the group's first slot, kept across passes until
     * released.
     */
    public void startRestartGroup(int key) {
        startKeyGroup(key);
        Object slot = nextSlot();
        ScopeHandle scope;
        if (slot instanceof ScopeHandle && !((ScopeHandle) slot).released) {
            scope = (ScopeHandle) slot;
        } else {
            scope = new ScopeHandle();
            updateSlot(scope);
        }
        restartScopes.push(scope);
    }

    /** Closes the restart group; its scope, for the body to record its rerun block on, or null if released. */
    public ScopeHandle recordScope() {
        if (!groups.isEmpty()) {
            groups.pop();
        }
        ScopeHandle scope = restartScopes.poll();
        return scope == null || scope.released ? null : scope;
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

    /** The node being created or reused. */
    public ComposeNode currentNode;
    /** The recompose scope of the body running. */
    public Scope scope = new Scope();
    /** Values provided to composition locals, by local. */
    public final Map<Object, Object> localValues = new HashMap<>();

    /** A new node, emitted and made current. */
    public void createNode() {
        currentNode = new ComposeNode();
        emit(currentNode);
    }

    /** The node emitted last is reused and made current. */
    public void useNode() {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (nodes.get(i) instanceof ComposeNode) {
                currentNode = (ComposeNode) nodes.get(i);
                return;
            }
        }
        createNode();
    }

    public void startNode() {
        startKeyGroup(NoOpHolder.EMPTY);
    }

    public void endNode(boolean isNode) {
        if (!groups.isEmpty()) {
            groups.pop();
        }
    }

    public void skip() {
        skipToGroupEnd();
    }

    public Scope currentScope() {
        return scope;
    }

    /** The value provided for a composition local, or the local's default. */
    public Object consume(Object local) {
        if (localValues.containsKey(local)) {
            return localValues.get(local);
        }
        if (local instanceof TypedAttribute) {
            TypedAttribute attribute = (TypedAttribute) local;
            return attribute.defaultFactory != null ? attribute.defaultFactory.invoke() : attribute.defaultValue;
        }
        return null;
    }
}
