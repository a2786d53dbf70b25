/*
 * Stand-in for the animation library's Slide: the offset a slide starts (or ends) at, as a
 * function of the full size, and the spec it animates with.
 */
package unnamed;

public final class Anim {
    public final SlideOffset slideOffset;
    public final SpringSpec animationSpec;

    public Anim(SlideOffset slideOffset, SpringSpec animationSpec) {
        this.slideOffset = slideOffset;
        this.animationSpec = animationSpec;
    }
}
