/*
 * Stand-in for a provider of a fixed Set (here only a type).
 */
package unnamed;

public interface SetSupplier {
}
