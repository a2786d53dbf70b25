/*
 * Stand-in for the animation library's ExitTransitionImpl: an exit transition made of its
 * transition data.
 */
package unnamed;

public final class ExitTransition {
    public final SpringState data;

    public ExitTransition(SpringState data) {
        this.data = data;
    }
}
