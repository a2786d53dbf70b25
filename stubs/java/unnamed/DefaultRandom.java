/*
 * Stand-in for Kotlin's default Random (Random.Default) as a marker object.
 */
package unnamed;

public final class DefaultRandom {
}
