/*
 * Snap geometry for a scroller. mergeSnaps unpacks integer-encoded ranges into the scroller's
 * per-axis float arrays and parallel stop flags, and snapRest uses such arrays to pick where a
 * scroll settles. Ranges are stored flat as (low, high) pairs in coords, with stops[i] flagging
 * range i, so coords must be twice as long as stops.
 */
package dev.exact.canvas;

import java.util.Arrays;

import unnamed.Ranges;

public final class ScrollingKt {
    /**
     * Appends packed snap ranges to one axis of the scroller. {@code spans[0]} is the count, followed by triples of
     * (start bits, end bits, stop flag).
     */
    public static final void mergeSnaps(final Scrolling.Scroller scroller, final int axis, final int[] spans) {
        final int count = spans.length > 0 ? spans[0] : 0;
        // The count is capped by how many whole triples follow the header; e.g. length 7 with
        // count 5 gives 2 ranges, and a zero, negative or missing count returns early.
        final int ranges = Math.min(count, (spans.length - 1) / 3);
        if (ranges <= 0) return;
        final float[][] snaps = scroller.getSnaps();
        final float[] current = scroller.getSnaps()[axis];
        final float[] added = new float[ranges * 2];
        for (int k = 0; k < ranges * 2; ++k) {
            // k/2*3+1+k%2 reads the start, then the end, of triple k/2: k=0 gives index 1, k=1
            // gives 2, k=2 gives 4.
            added[k] = Float.intBitsToFloat(spans[k / 2 * 3 + 1 + k % 2]);
        }
        final int length = current.length;
        final float[] merged = Arrays.copyOf(current, length + added.length);
        System.arraycopy(added, 0, merged, length, added.length);
        // A new array replaces the axis entry, and floats and flags are appended in the same
        // order, so pair i and stop i stay aligned.
        snaps[axis] = merged;
        final boolean[][] stops = scroller.getStops();
        final boolean[] currentStops = scroller.getStops()[axis];
        final boolean[] addedStops = new boolean[ranges];
        for (int l = 0; l < ranges; ++l) {
            // Triple l's stop flag sits at l*3+3, after its two bit fields.
            addedStops[l] = (spans[l * 3 + 3] != 0);
        }
        final int stopsLength = currentStops.length;
        final boolean[] mergedStops = Arrays.copyOf(currentStops, stopsLength + addedStops.length);
        System.arraycopy(addedStops, 0, mergedStops, stopsLength, addedStops.length);
        stops[axis] = mergedStops;
    }

    /**
     * Picks the position to settle at: the snap nearest {@code projected}, moved past {@code start} when a
     * {@code direction} is given, and held at the first stop beyond {@code current}. Returns null when not forced and
     * the result lies more than a third of {@code extent} away from {@code projected}.
     */
    public static final Float snapRest(final float[] coords, final boolean[] stops, final float projected, final float current, final float start, final int direction, final boolean force, final float extent) {
        final int length = stops.length;
        if (length == 0) return null;
        int i = 0;
        float nearest = 0.0f;
        float nearestDistance = Float.MAX_VALUE;
        while (i < length) {
            // Clamping projected into a range gives that range's closest point; on equal distance
            // the smaller coordinate wins.
            final float x = Ranges.clamp(projected, coords[i * 2], coords[i * 2 + 1]);
            final float distance = Math.abs(x - projected);
            if (distance < nearestDistance || (distance == nearestDistance && x < nearest)) {
                nearest = x;
                nearestDistance = distance;
            }
            ++i;
        }
        // When nearest is not more than half a unit past start in the given direction, the code
        // takes the closest range point more than half a unit beyond start. For example, direction
        // 1, start 10 and ranges [0,0],[20,30] clamp 11 to 20, and 20 is taken.
        if (direction != 0 && (nearest - start) * (float) direction <= 0.5f) {
            float next = Float.NaN;
            for (int j = 0; j < length; ++j) {
                final float x2 = Ranges.clamp(start + direction * 2 * 0.5f, coords[j * 2], coords[j * 2 + 1]);
                if ((x2 - start) * direction > 0.5f && (Float.isNaN(next) || direction * x2 < direction * next)) {
                    next = x2;
                }
            }
            if (!Float.isNaN(next)) nearest = next;
        }
        float rest = nearest;
        // Moving forward, rest is capped at the first stop ahead: a stop range above current+0.5
        // caps at its low end, and one straddling that point caps at its high end. E.g. current 0,
        // nearest 50 and stop range [10,20] give rest 10.
        if (nearest > current + 0.5f) {
            for (int k = 0; k < length; ++k) {
                if (stops[k]) {
                    final float low = coords[k * 2];
                    final float high = coords[k * 2 + 1];
                    float bound;
                    if (low > current + 0.5f) {
                        bound = low;
                    } else {
                        if (!(high > current + 0.5f)) {
                            continue;
                        }
                        bound = high;
                    }
                    rest = Math.min(rest, bound);
                }
            }
        }
        else if (nearest < current - 0.5f) {
            for (int l = 0; l < length; ++l) {
                if (stops[l]) {
                    final float low = coords[l * 2];
                    final float high = coords[l * 2 + 1];
                    float bound;
                    if (high < current - 0.5f) {
                        bound = high;
                    } else {
                        if (!(low < current - 0.5f)) {
                            continue;
                        }
                        bound = low;
                    }
                    rest = Math.max(rest, bound);
                }
            }
        }
        Float result = rest;
        // An unforced result more than extent/3 from projected is dropped; e.g. extent 300,
        // projected 200 and rest 50 give 150 > 100, so null. A NaN distance fails the comparison
        // and is dropped too.
        if (!force && !(Math.abs(rest - projected) <= extent / 3.0f)) {
            result = null;
        }
        return result;
    }
}
