/*
 * Stand-in for the UI toolkit's PressGestureScope a gesture block runs in (here only a type).
 */
package unnamed;

public interface GestureScope {
}
