/*
 * Stand-in for a registered listener (here only a type).
 */
package unnamed;

public class Listener {
}
