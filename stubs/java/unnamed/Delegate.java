/*
 * Stand-in for a delegate type implemented by a holder of an owner (here only a type).
 */
package unnamed;

public interface Delegate {
}
