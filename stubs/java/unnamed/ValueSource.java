/*
 * Stand-in for a value provider: getValue gives its current value.
 */
package unnamed;

public interface ValueSource {
    Object getValue();
}
