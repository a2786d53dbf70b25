/*
 * Stand-in for the UI toolkit's VelocityTracker1D: the velocity of one axis over its recorded
 * samples, in units per second, clamped to the given maximum.
 */
package unnamed;

public final class VelocityTracker1D {
    public final long[] times = new long[20];
    public final float[] positions = new float[20];
    public int count;

    /** Records a position at a time; once full, the oldest sample is dropped. */
    public void addPosition(float position, long timeMillis) {
        if (count == times.length) {
            System.arraycopy(times, 1, times, 0, count - 1);
            System.arraycopy(positions, 1, positions, 0, count - 1);
            count--;
        }
        times[count] = timeMillis;
        positions[count] = position;
        count++;
    }

    public float velocity(float maximumVelocity) {
        return calculateVelocity(maximumVelocity);
    }

    public float calculateVelocity(float maximumVelocity) {
        if (count < 2) {
            return 0f;
        }
        long elapsed = times[count - 1] - times[0];
        if (elapsed <= 0) {
            return 0f;
        }
        float velocity = (positions[count - 1] - positions[0]) * 1000f / elapsed;
        return Math.max(-maximumVelocity, Math.min(maximumVelocity, velocity));
    }
}
