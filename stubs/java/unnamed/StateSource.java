/*
 * Stand-in for the interaction source of a clickable icon (here only a type).
 */
package unnamed;

public interface StateSource {
}
