/*
 * Stand-in for a value rule: its value and delegate, applying it to an input, and matching two values.
 */
package unnamed;

public interface ValueRule {
    Object getValue();

    Object getDelegate();

    RuleInput apply(RuleInput input, RuleContext context);

    boolean matches(Object first, Object second);
}
