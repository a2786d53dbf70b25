/*
 * Stand-in for Kotlin's Continuation: the context a suspended call resumes in.
 */
package unnamed;

public interface ContinuationRef {
    kotlin.coroutines.CoroutineContext getContext();
}
