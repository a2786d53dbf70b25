/*
 * Stand-in for the context a value rule is applied in (here only a type).
 */
package unnamed;

public interface RuleContext {
}
