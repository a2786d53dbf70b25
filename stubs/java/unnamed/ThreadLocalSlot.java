/*
 * Stand-in for the UI toolkit runtime's SnapshotThreadLocal: a per-thread value, null until set.
 */
package unnamed;

public final class ThreadLocalSlot extends ThreadLocal<Object> {
    public final byte kind;

    public ThreadLocalSlot(byte kind) {
        this.kind = kind;
    }
}
