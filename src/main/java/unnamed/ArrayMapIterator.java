/*
 * Walks an array of interleaved key/value pairs, stepping two slots per call. Mode 1 returns keys,
 * mode 0 returns MapEntry pairs, and any other mode returns values.
 */
package unnamed;

public final class ArrayMapIterator extends ArrayIterator {
    public final byte mode;

    public ArrayMapIterator(final byte mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final Object next() {
        // index always points at a key slot, so value reads use position + 1.
        switch (this.mode) {
            default: {
                final int position = this.index;
                this.index = position + 2;
                return this.array[position + 1];
            }
            case 1: {
                final int position = this.index;
                this.index = position + 2;
                return this.array[position];
            }
            case 0: {
                final int position = this.index;
                this.index = position + 2;
                return new MapEntry(this.array[position], this.array[position + 1], (byte) 0);
            }
        }
    }
}
