/*
 * Stand-in for an owner whose work loads a result: load is that work.
 */
package unnamed

class ResultLoader(@JvmField val load: suspend () -> Any?)
