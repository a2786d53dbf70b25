/*
 * Stand-in for the lock a channel worker holds across a suspension (here only a type).
 */
package unnamed;

public interface LockHandle {
}
