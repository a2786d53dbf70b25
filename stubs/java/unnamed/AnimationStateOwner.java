/*
 * Stand-in for an owner of an animation state: the state it animates.
 */
package unnamed;

public final class AnimationStateOwner {
    public final FloatAnimationState state;

    public AnimationStateOwner(FloatAnimationState state) {
        this.state = state;
    }
}
