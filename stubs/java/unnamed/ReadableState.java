/*
 * Stand-in for a state a saver reads.
 */
package unnamed;

public interface ReadableState {
    Object read();
}
