/*
 * Stand-in for a seek task's base: start it on a host, then drain the segments it collected.
 */
package unnamed;

public abstract class SeekBase {
    public abstract Segment[] drain(SeekHost host);

    public abstract boolean tryStart(SeekHost host);
}
