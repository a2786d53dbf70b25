/*
 * Stand-in for the two-constant enum a compiler switch map is built over.
 */
package unnamed;

public enum SwitchKind {
    FIRST,
    SECOND
}
