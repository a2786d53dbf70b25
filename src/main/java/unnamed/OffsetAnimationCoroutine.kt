/*
 * Performs one scroll step inside a NestedScrollScope. It takes the position's component on the
 * track's axis and runs it through the track's animation. The consumed amount is then written back
 * into the target offset on that same axis.
 */
package unnamed

/** Runs the fling on [track] and adds the consumed distance to [target]'s offset. */
class OffsetAnimationCoroutine(private val track: ScrollingLogic, private val target: VelocityHolder, private val position: Long) :
    suspend (NestedScrollScope) -> Unit {
    override suspend fun invoke(scope: NestedScrollScope) {
        val horizontal = ScrollAxis.Horizontal
        val state = track
        val currentOffset = FlingScrollScope(state, scope, 1.toByte())
        val newAnimation = state.flingBehavior
        val startOffset = target.velocity
        val resetSign = state.reverseIfNeeded(if (state.orientation == horizontal) PackedPairs.x(position) else PackedPairs.y(position))
        val currentVelocity = state.reverseIfNeeded((newAnimation.performFling(currentOffset, resetSign) as Number).toFloat())
        // Horizontal consumption goes into the first component and vertical into the second, and
        // the other component stays 0.
        target.velocity = if (state.orientation == horizontal) PackedPairs.copy(startOffset, currentVelocity, 0.0f, 2) else PackedPairs.copy(startOffset, 0.0f, currentVelocity, 1)
    }
}
