/*
 * Stand-in for the UI toolkit's FloatAnimationSpec.
 */
package unnamed;

public interface FloatAnimSpec {
}
