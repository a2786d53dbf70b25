/*
 * Stand-in for the data state of a list diff (here only a type).
 */
package unnamed;

public interface ItemsState {
}
