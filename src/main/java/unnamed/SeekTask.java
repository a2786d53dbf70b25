/*
 * Holds at most one pending seek: tryStart captures the host's current time, and drain returns the
 * segments at that time and clears the pending state.
 */
package unnamed;

public final class SeekTask
extends SeekBase {
    public long pendingTime = -1L;
    public TaskHandle pendingTask;

    @Override
    public final Segment[] drain(SeekHost seekHost) {
        SeekContext seekContext = (SeekContext) seekHost;
        long l = this.pendingTime;
        this.pendingTime = -1L;
        this.pendingTask = null;
        return seekContext.segmentsAt(l);
    }

    @Override
    public final boolean tryStart(SeekHost seekHost) {
        SeekContext seekContext = (SeekContext) seekHost;
        // A non-negative pendingTime means a seek is already waiting, so another start is refused
        // until drain resets it to -1.
        if (this.pendingTime >= 0L) {
            return false;
        }
        long l = seekContext.currentTime;
        // tryStart only ever lowers lowestTime, which tracks the earliest time started.
        if (l < seekContext.lowestTime) {
            seekContext.lowestTime = l;
        }
        this.pendingTime = l;
        return true;
    }
}
