/*
 * Stand-in (obfuscated name) for the menu items a text toolbar shows (here only a type).
 */
package unnamed;

public interface x12 {
}
