/*
 * Stand-in for the UI toolkit's MutableState: a state whose value composition reads.
 */
package unnamed;

public interface MutableState extends ComposeState {
}
