/*
 * Stand-in for a provider built from its source, binder and scope.
 */
package unnamed;

public final class Provider {
    public final Source source;
    public final Binder binder;
    public final Scope scope;

    public Provider(Source source, Binder binder, Scope scope) {
        this.source = source;
        this.binder = binder;
        this.scope = scope;
    }
}
