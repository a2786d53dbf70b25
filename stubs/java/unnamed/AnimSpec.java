/*
 * Stand-in for the UI toolkit's AnimationSpec: how a value moves to its target.
 */
package unnamed;

public interface AnimSpec {
}
