/*
 * Stand-in for Kotlin's Ref.IntRef: a counter a lambda advances.
 */
package unnamed;

public final class IntCounter {
    public int count;
}
