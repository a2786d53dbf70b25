/*
 * Stand-in for the UI toolkit's SemanticsPropertyReceiver of a semantics block.
 */
package unnamed;

public class SemanticsScope extends SemanticsReceiver {
}
