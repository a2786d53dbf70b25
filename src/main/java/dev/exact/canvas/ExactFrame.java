/*
 * Value for one frame: a time reading, now, and its sequence number, seq.
 */
package dev.exact.canvas;

public final class ExactFrame {
    private final double now;
    private final int seq;

    public ExactFrame(double now, int seq) {
        this.now = now;
        this.seq = seq;
    }

    public final double getNow() {
        return this.now;
    }

    public final int getSeq() {
        return this.seq;
    }
}
