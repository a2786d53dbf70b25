/*
 * Stand-in for the UI toolkit's animation scope: the value the running animation has reached.
 */
package unnamed;

public class AnimationScope {
    public float value;
    public boolean running;
}
