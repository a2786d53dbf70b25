/*
 * Stand-in for the animation library's Fade: the alpha a fade starts (or ends) at, and the spec it
 * animates with.
 */
package unnamed;

public final class FloatSpecImpl {
    public final float alpha;
    public final FloatSpec animationSpec;

    public FloatSpecImpl(float alpha, FloatSpec animationSpec) {
        this.alpha = alpha;
        this.animationSpec = animationSpec;
    }
}
