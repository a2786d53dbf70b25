/*
 * Packages one animation call as a no-argument suspend function that can be passed wherever such
 * blocks are run.
 */
package unnamed

/** Animates [dial]'s animatable to [angle] with [target]; kind 0 requires a [SpringAnimationSpec]. */
class HandAnimationCoroutine(
    private val dial: DialState,
    private val angle: Float,
    private val target: AnimationSpecBase,
    private val kind: Byte,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (kind.toInt()) {
            // The cast throws if the target is not a SpringAnimationSpec.
            0 -> DialAnimation.animateTo(dial.hand, angle, target as SpringAnimationSpec)
            else -> DialAnimation.animateTo(dial.hand, angle, target)
        }
}
