/*
 * Stand-in for the UI toolkit's IntSize: width in the high 32 bits and height in the low 32 bits.
 */
package unnamed;

public final class PositionValue {
    public final long packed;

    public PositionValue(long packed) {
        this.packed = packed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PositionValue && ((PositionValue) o).packed == packed;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(packed);
    }
}
