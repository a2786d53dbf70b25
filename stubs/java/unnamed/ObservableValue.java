/*
 * Stand-in for the UI toolkit's State read by a semantics block.
 */
package unnamed;

public interface ObservableValue {
    Object getValue();
}
