/*
 * Stand-in for the animation library's EnterTransitionImpl: an enter transition made of its
 * transition data.
 */
package unnamed;

public final class SpringConfigHolder {
    public final SpringState data;

    public SpringConfigHolder(SpringState data) {
        this.data = data;
    }
}
