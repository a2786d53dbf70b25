/*
 * Mutable pair of a snapshot and a timestamp that adds no behaviour to Equality.
 */
package unnamed;

public final class TimedSnapshot extends Equality {
    public Snapshot snapshot;
    public long timestamp;
}
