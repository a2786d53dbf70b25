/*
 * Stand-in for the font-family resolver a typeface cache asks (here only a type; see FontResolver).
 */
package unnamed;

public interface Options {
}
