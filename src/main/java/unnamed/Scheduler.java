/*
 * Runs work at a later frame.
 */
package unnamed;

public interface Scheduler {
    void schedule(Runnable work);
}
