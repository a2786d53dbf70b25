/*
 * Stand-in for the handle of a pending scheduled task (here only a type).
 */
package unnamed;

public interface TaskHandle {
}
