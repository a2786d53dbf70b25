/*
 * Stand-in (obfuscated name) for the UI toolkit's text-field HandleState.
 */
package unnamed;

public enum fk0 {
    None
}
