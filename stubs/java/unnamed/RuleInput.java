/*
 * Stand-in for the input a value rule transforms (here only a type).
 */
package unnamed;

public interface RuleInput {
}
