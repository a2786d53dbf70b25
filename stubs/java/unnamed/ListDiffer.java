/*
 * Stand-in for the list differ that owns an item comparison (here only a type).
 */
package unnamed;

public interface ListDiffer {
}
