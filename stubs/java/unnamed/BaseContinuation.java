/*
 * Stand-in for kotlin.coroutines.jvm.internal.BaseContinuationImpl, named by class for stack-trace recovery.
 */
package unnamed;

public abstract class BaseContinuation {
}
