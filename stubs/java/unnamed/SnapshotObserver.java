/*
 * Stand-in for the UI toolkit's OwnerSnapshotObserver: the read observer it wraps.
 */
package unnamed;

public final class SnapshotObserver {
    public final ReadObserver observer = new ReadObserver();
}
