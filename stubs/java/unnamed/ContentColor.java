/*
 * Stand-in for the content colour a surface provides (here only a type).
 */
package unnamed;

public interface ContentColor {
}
