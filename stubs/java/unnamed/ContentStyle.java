/*
 * Stand-in for the style a content composable draws with (here only a type).
 */
package unnamed;

public interface ContentStyle {
}
