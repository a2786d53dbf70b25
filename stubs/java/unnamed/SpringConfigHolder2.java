/*
 * Stand-in for the animation library's ExitTransitionImpl: an exit transition made of its
 * transition data.
 */
package unnamed;

public final class SpringConfigHolder2 {
    public final SpringState data;

    public SpringConfigHolder2(SpringState data) {
        this.data = data;
    }
}
