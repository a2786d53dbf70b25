/*
 * Stand-in for Kotlin's Function3 as a suspend gesture block takes it: (scope, value, continuation).
 */
package unnamed;

public interface ComposeContentLambda {
    Object invoke(Object scope, Object value, Object continuation);
}
