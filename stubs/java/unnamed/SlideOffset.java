/*
 * Stand-in for the animation library's merged slide lambdas: from the full size (an IntSize packed
 * in a long, width high, height low) to the slide's offset (an IntOffset packed the same way, x
 * high, y low). The given function maps one side to the offset along it: kind 2 slides
 * horizontally (the width to x), kind 3 vertically (the height to y).
 */
package unnamed;

public final class SlideOffset implements ResultCallback<Object, Object> {
    public final ResultCallback<Integer, Integer> offsetOf;
    public final byte kind;

    @SuppressWarnings("unchecked")
    public SlideOffset(ResultCallback offsetOf, byte kind) {
        this.offsetOf = offsetOf;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object fullSize) {
        long size = (Long) fullSize;
        if (kind == 2) {
            int x = offsetOf.invoke((int) (size >> 32));
            return (long) x << 32;
        }
        int y = offsetOf.invoke((int) size);
        return y & 0xFFFFFFFFL;
    }
}
