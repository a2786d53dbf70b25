/*
 * Stand-in for kotlinx.collections.immutable's trie index helper: the 5-bit slot of an index at a shift.
 */
package unnamed;

public final class BitMath {
    private BitMath() {}

    public static int indexAt(int index, int shift) {
        return (index >> shift) & 31;
    }
}
