/*
 * Packages one animation call as a no-argument suspend function that can be passed wherever such
 * blocks are run.
 */
package unnamed

/** Animates [dial]'s animatable to [angle] with [target]; kind 0 requires a [px1] spec. */
class HandAnimationCoroutine(
    private val dial: i4,
    private val angle: Float,
    private val target: ib,
    private val kind: Byte,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (kind.toInt()) {
            // The cast throws if the target is not a px1.
            0 -> aa.a(dial.f, angle, target as px1)
            else -> aa.a(dial.f, angle, target)
        }
}
