/*
 * Stand-in for the UI toolkit's MutableVector: an array of which the first size slots are in use.
 */
package unnamed;

import java.util.Arrays;

public final class MutableVectorModel<T> {
    public T[] content;
    public int size;

    public MutableVectorModel(T[] content) {
        this.content = content;
    }

    public void clear() {
        Arrays.fill(content, 0, size, null);
        size = 0;
    }
}
