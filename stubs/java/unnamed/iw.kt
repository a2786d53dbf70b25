/*
 * Stand-in (obfuscated name) for an owner with work to run in a child scope: a is that work.
 */
package unnamed

class iw(@JvmField val a: suspend (qt) -> Any?)
