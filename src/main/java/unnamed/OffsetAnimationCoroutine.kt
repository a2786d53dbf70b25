/*
 * Performs one scroll step inside an iq1 scope. It takes the position's component on the track's
 * axis and runs it through the track's animation. The consumed amount is then written back into
 * the target offset on that same axis.
 */
package unnamed

/** Runs the fling on [track] and adds the consumed distance to [target]'s offset. */
class OffsetAnimationCoroutine(private val track: kq1, private val target: bk1, private val position: Long) :
    suspend (iq1) -> Unit {
    override suspend fun invoke(scope: iq1) {
        val horizontal = ra1.Horizontal
        val state = track
        val currentOffset = ov0(state, scope, 1.toByte())
        val newAnimation = state.c
        val startOffset = target.d
        val resetSign = state.e(if (state.d == horizontal) zb2.b(position) else zb2.c(position))
        val currentVelocity = state.e((newAnimation.a(currentOffset, resetSign) as Number).toFloat())
        // Horizontal consumption goes into the first component and vertical into the second, and
        // the other component stays 0.
        target.d = if (state.d == horizontal) zb2.a(startOffset, currentVelocity, 0.0f, 2) else zb2.a(startOffset, 0.0f, currentVelocity, 1)
    }
}
