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
        val flingScope = FlingScrollScope(track, scope, 1.toByte())
        val flingBehavior = track.flingBehavior
        val velocity = target.velocity
        val initialVelocity = track.reverseIfNeeded(if (track.orientation == horizontal) PackedPairs.x(position) else PackedPairs.y(position))
        val leftVelocity = track.reverseIfNeeded((flingBehavior.performFling(flingScope, initialVelocity) as Number).toFloat())
        // Horizontal consumption goes into the first component and vertical into the second, and
        // the other component stays 0.
        target.velocity = if (track.orientation == horizontal) PackedPairs.copy(velocity, leftVelocity, 0.0f, 2) else PackedPairs.copy(velocity, 0.0f, leftVelocity, 1)
    }
}
