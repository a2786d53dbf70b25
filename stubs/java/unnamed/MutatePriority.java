/*
 * Stand-in for the UI toolkit's MutatePriority: how strongly a mutation claims a
 * mutex against the one running (a later constant wins over an earlier one).
 */
package unnamed;

public enum MutatePriority {
    PreventUserInput
}
