/*
 * Stand-in for the value holder a ValueKey wraps (here only a type; equality is its own).
 */
package unnamed;

public interface ValueHolder {
}
