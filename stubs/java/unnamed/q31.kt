/*
 * Stand-in (obfuscated name) for an owner whose work loads a result: g is that work.
 */
package unnamed

class q31(@JvmField val g: suspend () -> Any?)
