/*
 * Stand-in for the sliding window a lazy list keeps around its last index: a range of the given
 * extent before and after the recorded index, moved only when the index leaves it.
 */
package unnamed;

public final class SlidingWindow {
    public final int slidingWindowSize;
    public final int extraItemCount;
    public int start;
    public int end;

    public SlidingWindow(int firstIndex, int slidingWindowSize, int extraItemCount) {
        this.slidingWindowSize = slidingWindowSize;
        this.extraItemCount = extraItemCount;
        place(firstIndex);
    }

    private void place(int index) {
        int windowStart = index - (index % slidingWindowSize);
        this.start = Math.max(0, windowStart - extraItemCount);
        this.end = windowStart + slidingWindowSize + extraItemCount;
    }

    public void record(int index) {
        if (index < start || index >= end) {
            place(index);
        }
    }
}
