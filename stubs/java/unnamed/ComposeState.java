/*
 * Stand-in for the UI toolkit's State: a value that composition reads.
 */
package unnamed;

public interface ComposeState {
    Object getValue();
}
