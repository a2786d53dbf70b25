/*
 * Stand-in for the UI toolkit's State: a value that composition reads.
 */
package unnamed;

public interface ComposeState {
    Object getValue();

    /** A chain followed by the empty modifier is the chain itself. */
    default ComposeState then(EmptyModifier other) {
        return this;
    }
}
