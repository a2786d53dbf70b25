/*
 * Stand-in for the text style a surface's content takes (here only a type).
 */
package unnamed;

public interface TextStyleSpec {
}
