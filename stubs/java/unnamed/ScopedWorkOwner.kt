/*
 * Stand-in for an owner with work to run in a child scope (its work field).
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ScopedWorkOwner(@JvmField val work: suspend (CoroutineScope) -> Any?)
