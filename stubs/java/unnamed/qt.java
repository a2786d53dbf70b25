/*
 * Stand-in (obfuscated name) for kotlinx.coroutines' CoroutineScope a gesture block runs in: e is
 * its coroutine context.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface qt {
    CoroutineContext e();
}
