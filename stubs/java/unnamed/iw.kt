/*
 * Stand-in (obfuscated name) for an owner with work to run in a child scope: a is that work.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class iw(@JvmField val a: suspend (CoroutineScope) -> Any?)
