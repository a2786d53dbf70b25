/*
 * Stand-in for the UI toolkit's Indication (ripple) of a clickable surface (here only a type).
 */
package unnamed;

public interface ResultCallbackHolder {
}
