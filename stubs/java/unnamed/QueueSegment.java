/*
 * Stand-in for kotlinx.coroutines' Segment of a semaphore's waiter queue (here only a type).
 */
package unnamed;

public interface QueueSegment {
}
