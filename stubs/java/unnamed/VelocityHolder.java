/*
 * Stand-in for the result holder of a fling: the packed velocity left over.
 */
package unnamed;

public final class VelocityHolder {
    public long velocity;
}
