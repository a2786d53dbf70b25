/*
 * Stand-in for the UI toolkit's subcompose measure scope (here only a type).
 */
package unnamed;

public class PlacementHolder {
}
