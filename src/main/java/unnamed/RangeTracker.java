/*
 * Records each range as a start and an end in two TimeLists and also feeds every start into a
 * SlidingWindow; typeIndex picks the window settings and the check message.
 */
package unnamed;

public final class RangeTracker {
    public Object cachedValue;
    public final TimeList endTimes;
    public boolean dirty;
    public final TimeList startTimes;
    public final SlidingWindow window;
    public final byte typeIndex;

    public RangeTracker(int n, int n2, byte typeIndex) {
        this.typeIndex = typeIndex;
        // Only typeIndex 1 gets window settings 30 and 100; every other value, including 0, gets
        // 90 and 200.
        switch (typeIndex) {
            case 1: {
                this.startTimes = new TimeList(n);
                this.endTimes = new TimeList(n2);
                this.window = new SlidingWindow(n, 30, 100);
                return;
            }
            default: {
                this.startTimes = new TimeList(n);
                this.endTimes = new TimeList(n2);
                this.window = new SlidingWindow(n, 90, 200);
                return;
            }
        }
    }

    public final void addRange(int start, int end) {
        switch (this.typeIndex) {
            case 0: {
                // Only start is checked, and it is compared as a float; end goes into endTimes as
                // given.
                if (!(start >= 0.0f)) {
                    Check.fail("Index should be non-negative");
                }
                break;
            }
            default: {
                if (!(start >= 0.0f)) {
                    Check.fail("Index should be non-negative (" + start + ")");
                }
                break;
            }
        }
        // Starts and ends are added together, so the two lists grow in step, by one entry per
        // call.
        this.startTimes.add(start);
        this.window.record(start);
        this.endTimes.add(end);
    }
}
