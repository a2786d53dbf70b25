/*
 * A whole-pixel width and height packed into one long, width in the high 32 bits (Compose's
 * IntSize).
 */
package unnamed;

public final class IntSize {
    public final long packed;

    public IntSize(long packed) {
        this.packed = packed;
    }

    public int getWidth() {
        return (int) (packed >> 32);
    }

    public int getHeight() {
        return (int) packed;
    }
}
