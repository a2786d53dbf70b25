/*
 * Stand-in for the animation library's TransitionData, in its defaults-mask constructor: the fade,
 * slide, size change and scale of an enter or exit transition, plus whether it holds; bit 1 << i
 * of defaults leaves argument i at its default (none).
 */
package unnamed;

public final class SpringState {
    public final FloatSpecImpl fade;
    public final Anim slide;
    public final Object changeSize;
    public final Object scale;
    public final Object hold;

    public SpringState(FloatSpecImpl fade, Anim slide, Object changeSize, Object scale, Object hold, int defaults) {
        this.fade = (defaults & 1) != 0 ? null : fade;
        this.slide = (defaults & 2) != 0 ? null : slide;
        this.changeSize = (defaults & 4) != 0 ? null : changeSize;
        this.scale = (defaults & 8) != 0 ? null : scale;
        this.hold = (defaults & 16) != 0 ? null : hold;
    }
}
