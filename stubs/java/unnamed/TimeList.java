/*
 * Stand-in for a growable int list with an initial capacity.
 */
package unnamed;

import java.util.Arrays;

public final class TimeList {
    public int[] content;
    public int size;

    public TimeList(int capacity) {
        this.content = new int[Math.max(capacity, 0)];
    }

    public void add(int value) {
        if (size == content.length) {
            content = Arrays.copyOf(content, Math.max(1, size * 2));
        }
        content[size++] = value;
    }
}
