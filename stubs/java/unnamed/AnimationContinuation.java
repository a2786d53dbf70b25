/*
 * Stand-in for the continuation an animation resumes when it ends (Kotlin's Continuation).
 */
package unnamed;

public interface AnimationContinuation extends ContinuationRef {
}
