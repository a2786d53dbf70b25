/*
 * Stand-in for the content description a content composable draws (here only a type).
 */
package unnamed;

public interface ContentSpec {
}
