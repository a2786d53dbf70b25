/*
 * Stand-in for the animation library's EnterTransitionImpl: an enter transition made of its
 * transition data.
 */
package unnamed;

public final class EnterTransition {
    public final SpringState data;

    public EnterTransition(SpringState data) {
        this.data = data;
    }
}
