/*
 * Stand-in for a checkable view a context menu attaches to (here only a type).
 */
package unnamed;

public interface Checkable {
}
