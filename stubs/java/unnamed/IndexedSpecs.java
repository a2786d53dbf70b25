/*
 * Stand-in for the UI toolkit's per-dimension animation specs (Animations.get): the spec that
 * animates the value at one index.
 */
package unnamed;

public interface IndexedSpecs {
    FloatAnimSpec get(int index);
}
