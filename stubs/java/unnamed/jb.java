/*
 * Stand-in (obfuscated name) for the animation library's AnimationState of a float: its value and
 * velocity.
 */
package unnamed;

public final class jb {
    public float value;
    public float velocity;

    public jb(float value) {
        this.value = value;
    }
}
