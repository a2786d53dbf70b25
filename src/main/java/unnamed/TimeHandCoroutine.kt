/*
 * Snaps a dial angle to an hour or minute step, stores the snapped angle on the dial and reports
 * the step to the clock, then moves the hand.
 */
package unnamed

class TimeHandCoroutine(
    private val dial: DialState,
    private val angle: Float,
    private val reversed: Boolean,
    private val target: AnimationSpecBase,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val clock = dial.clock
        if (clock.getSelection() == 0) {
            // Snap the angle to one of 12 steps and report the matching value
            val hourAngle = ((angle + 1.8325957218792777) / 0.5235987901687622).toInt() % 12 % 12 * 0.5235988f
            dial.hourAngle = hourAngle
            clock.setHour(((hourAngle + 1.8325957218792777) / 0.5235987901687622).toInt() % 12 % 12 + (if (!DialPeriod.isAfternoon(dial)) 0 else 12))
        } else {
            // Snap the angle to one of 60 steps and report the matching value
            val minuteAngle = ((angle + 1.6231562058117728) / 0.10471975803375244).toInt() % 60 * 0.10471976f
            dial.minuteAngle = minuteAngle
            clock.setMinute(((minuteAngle + 1.6231562058117728) / 0.10471975803375244).toInt() % 60)
        }
        // Only the reversed branch animates and returns the animation's result; the other sets the
        // position directly.
        if (reversed) {
            val deg = angle + (Math.PI.toFloat() / 2f)
            return DialAnimation.animateTo(dial.hand, dial.shortestTarget(if (deg < 0.0f) deg + (Math.PI.toFloat() * 2f) else deg), target)
        } else {
            val deg = angle + (Math.PI.toFloat() / 2f)
            dial.hand.snapTo(if (deg < 0.0f) deg + (Math.PI.toFloat() * 2f) else deg)
        }
        return Unit
    }
}
