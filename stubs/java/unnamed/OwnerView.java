/*
 * Stand-in for the UI toolkit's Owner (the compose view): its snapshot observer.
 */
package unnamed;

public class OwnerView {
    private final SnapshotObserver snapshotObserver = new SnapshotObserver();

    public SnapshotObserver getSnapshotObserver() {
        return snapshotObserver;
    }
}
