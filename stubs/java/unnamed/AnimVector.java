/*
 * Stand-in for the animation library's AnimationVector: the values of an animated quantity.
 */
package unnamed;

public abstract class AnimVector {
    public abstract int getSize();

    public abstract float get(int index);
}
