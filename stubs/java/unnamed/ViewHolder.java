/*
 * Stand-in for the value a composable content slot receives (here only a type).
 */
package unnamed;

public final class ViewHolder {
}
