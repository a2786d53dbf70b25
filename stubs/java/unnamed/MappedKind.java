/*
 * Stand-in for the three-constant enum whose switch map SwitchMaps keeps.
 */
package unnamed;

public enum MappedKind {
    FIRST,
    SECOND,
    THIRD
}
