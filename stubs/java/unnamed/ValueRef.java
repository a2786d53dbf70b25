/*
 * Stand-in for a state an action reads its bounds from (here only a type).
 */
package unnamed;

public interface ValueRef {
}
