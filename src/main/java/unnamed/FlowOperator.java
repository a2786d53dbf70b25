/*
 * Pairs a source of values with the handler that receives each one: emit reads the source once
 * and hands the value to the handler.
 */
package unnamed;

public final class FlowOperator {
    public final Callback source;
    public final ResultCallback handler;
    public final ContentKeys key;

    public FlowOperator(Callback source, ResultCallback handler, ContentKeys key) {
        this.source = source;
        this.handler = handler;
        this.key = key;
    }

    public Object emit() {
        return handler.invoke(source.invoke());
    }
}
