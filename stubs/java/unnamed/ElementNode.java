/*
 * Stand-in for the UI toolkit's Modifier.Node (here only a type).
 */
package unnamed;

public class ElementNode {
}
