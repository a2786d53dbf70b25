/*
 * Stand-in (obfuscated name) for the result holder of a fling: the packed velocity left over.
 */
package unnamed;

public final class bk1 {
    public long d;
}
