/*
 * Stand-in for the interaction source / indication parameters of a clickable surface (here only a type).
 */
package unnamed;

public interface DecaySpec {
}
