/*
 * Stand-in for the UI toolkit runtime's MutableVector: a growable array.
 */
package unnamed;

import java.util.Arrays;

public final class NodeVector {
    public Object[] content;
    public int size;

    public NodeVector(Object[] content) {
        this.content = content;
        this.size = 0;
    }

    public void add(Object element) {
        if (size == content.length) {
            // Grows to at least 16 slots, where the runtime's MutableVector grows only to size
            // plus one when that exceeds double.
            content = Arrays.copyOf(content, Math.max(16, size * 2));
        }
        content[size++] = element;
    }

    public Object get(int index) {
        return content[index];
    }
}
