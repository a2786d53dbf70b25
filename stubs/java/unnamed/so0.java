/*
 * Stand-in (obfuscated name) for the UI toolkit's Interaction.
 */
package unnamed;

public interface so0 {
}
