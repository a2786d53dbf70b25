/*
 * A source callback handed to a FlowOperator; invoking it invokes the wrapped callback.
 */
package unnamed;

public final class CallbackWrapper implements Callback<Object> {
    public final Callback callback;
    public final byte kind;

    public CallbackWrapper(Callback callback, byte kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return callback.invoke();
    }
}
