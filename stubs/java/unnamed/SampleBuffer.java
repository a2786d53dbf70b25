/*
 * Stand-in for a fixed-capacity buffer of gesture samples and how many are in use.
 */
package unnamed;

public final class SampleBuffer {
    public final Sample[] samples;
    public int count;

    public SampleBuffer(int capacity) {
        this.samples = new Sample[capacity];
    }
}
