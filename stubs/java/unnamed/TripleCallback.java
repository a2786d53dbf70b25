/*
 * Stand-in for Kotlin's Function3 as kotlinx.coroutines' onCancellation handler (cause, value, context).
 */
package unnamed;

public interface TripleCallback {
    Object invoke(Object cause, Object value, Object context);
}
