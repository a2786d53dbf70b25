/*
 * Stand-in for the animation library's AnimationSpec of the dial hand (the base of
 * SpringAnimationSpec).
 */
package unnamed;

public class AnimationSpecBase {
}
