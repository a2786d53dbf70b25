/*
 * Stand-in for the collection library's MutableFloatList: a growable list of floats.
 */
package unnamed;

import java.util.Arrays;

public final class FloatPool {
    public float[] content;
    public int size;

    public FloatPool() {
        this(16);
    }

    public FloatPool(int capacity) {
        this.content = new float[capacity];
    }

    public void add(float value) {
        if (size == content.length) {
            content = Arrays.copyOf(content, Math.max(1, size * 2));
        }
        content[size++] = value;
    }
}
