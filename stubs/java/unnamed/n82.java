/*
 * Stand-in (obfuscated name) for a Kotlin function of no arguments that an effect calls.
 */
package unnamed;

public interface n82 {
    Object invoke();
}
