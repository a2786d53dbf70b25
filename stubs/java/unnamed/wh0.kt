/*
 * Stand-in (obfuscated name) for kotlinx.coroutines' CoroutineContext.isActive: v is true unless the
 * context's job has completed or been cancelled (a context without a job is active).
 */
package unnamed

import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext

object wh0 {
    @JvmStatic
    fun v(context: CoroutineContext): Boolean = context.isActive
}
