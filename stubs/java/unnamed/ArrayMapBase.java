/*
 * Stand-in for androidx.collection's SimpleArrayMap as its key-set view reads it: parallel key/value arrays and a size.
 */
package unnamed;

public class ArrayMapBase {
    public Object[] keys = new Object[0];
    public Object[] values = new Object[0];
    public int size;

    public Object keyAt(int index) {
        return keys[index];
    }

    public void removeAt(int index) {
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        keys[size] = null;
        values[size] = null;
    }
}
