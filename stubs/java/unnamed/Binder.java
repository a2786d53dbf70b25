/*
 * Stand-in for what binds a provider to its scope (here only a type).
 */
package unnamed;

public class Binder {
}
