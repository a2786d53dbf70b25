/*
 * Stands in for the coroutine Job that receives mouse-wheel events: the real kotlinx.coroutines
 * Job under the name its caller uses.
 */
package unnamed

typealias ScrollJob = kotlinx.coroutines.Job
