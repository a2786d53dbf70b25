/*
 * Stand-in for one recorded gesture sample: its time and packed position.
 */
package unnamed;

public final class Sample {
    public final long time;
    public final long position;

    public Sample(long time, long position) {
        this.time = time;
        this.position = position;
    }
}
