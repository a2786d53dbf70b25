/*
 * Stand-in for the source a provider reads from (here only a type).
 */
package unnamed;

public class Source {
}
