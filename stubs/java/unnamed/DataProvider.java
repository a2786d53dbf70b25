/*
 * Stand-in for a Kotlin bound property reference (PropertyReference0Impl): reading it calls the
 * named getter of the owner class on the receiver.
 */
package unnamed;

public final class DataProvider implements Callback {
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;
    public final byte kind;

    public DataProvider(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, byte kind) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            return owner.getMethod(name).invoke(receiver);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("property " + name + " of " + owner.getName() + " can't be read", e);
        }
    }
}
