/*
 * Stand-in for a piece of composable content (here only a type).
 */
package unnamed;

public class Content {
}
