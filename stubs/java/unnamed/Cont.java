/*
 * Stand-in for the UI toolkit's Canvas (here only a type).
 */
package unnamed;

public interface Cont {
}
