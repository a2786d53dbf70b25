/*
 * Stand-in for a fling's stop test: given the distance consumed so far, whether to stop.
 */
package unnamed;

public interface StopCondition {
    Object invoke(Object consumed);
}
