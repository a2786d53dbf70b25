/*
 * ValueRule wrapper that forwards apply and matches to another rule while carrying its own key and
 * value. getValue returns the key field and getDelegate returns the value field, not the wrapped
 * rule.
 */
package unnamed;

public final class DelegatingRule implements ValueRule {
    public final ValueRule delegate;

    public final Object key;

    @Override
    public Object getValue() {
        // Returns the key given at construction, not the field named value.
        return this.key;
    }

    public final Object value;

    @Override
    public Object getDelegate() {
        // Returns the stored value object, not the ValueRule that apply and matches forward to.
        return this.value;
    }

    public DelegatingRule(ValueRule rule, Object key, Object value) {
        super();
        this.delegate = rule;
        this.key = key;
        this.value = value;
    }

    @Override
    public RuleInput apply(RuleInput input, RuleContext context) {
        return this.delegate.apply(input, context);
    }

    @Override
    public boolean matches(Object first, Object second) {
        return this.delegate.matches(first, second);
    }

}
