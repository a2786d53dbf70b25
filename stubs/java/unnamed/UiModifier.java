/*
 * Stand-in for the UI toolkit's Modifier (here only a type).
 */
package unnamed;

public interface UiModifier {
}
