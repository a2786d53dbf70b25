/*
 * Hands SecretEnvelope the wrapping key of one entry name: invoked with Boolean create, it returns
 * Secrets.wrappingKeyFor(name, create).
 */
package unnamed;

import dev.exact.canvas.Secrets;

public final class LambdaBridge implements ResultCallback<Object, Object> {
    public final String name;
    public final byte kind;

    public LambdaBridge(String name, byte kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object create) {
        return Secrets.wrappingKeyFor(name, (Boolean) create);
    }
}
