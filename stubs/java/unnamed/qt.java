/*
 * Stand-in (obfuscated name) for kotlinx.coroutines' CoroutineScope a gesture block runs in.
 */
package unnamed;

public interface qt {
}
