/*
 * Holds process-wide provider objects that are all created once in the static initializer, so they
 * exist as soon as the class loads. It also has a helper that reports a required local that has no
 * value.
 */
package unnamed;

public abstract class CompositionLocals {
    public static final TypedAttribute localProvider;
    public static final TypedAttribute stringProvider;
    public static final StaticLocal legacyProvider;
    public static final TypedAttribute densityProvider;
    public static final TypedAttribute configProvider;
    public static final TypedAttribute fontProvider;

    /**
     * Never returns normally: it always throws IllegalStateException, and the message names the
     * missing local by str.
     */
    public static final void missingLocal(String str) {
        throw new IllegalStateException(("CompositionLocal " + str + " not present").toString());
    }

    static {
        // Each TypedAttribute pairs a default factory, picked by its byte kind, with a second byte
        // argument. Only legacyProvider is a StaticLocal, and it is built on a ByteRowLookup.
        localProvider = new TypedAttribute(new LocalDefaultFactory((byte) 3), (byte) 0);
        stringProvider = new TypedAttribute(new LocalDefaultFactory((byte) 4), (byte) 1);
        legacyProvider = new StaticLocal(new ByteRowLookup((byte) 5));
        densityProvider = new TypedAttribute(new LocalDefaultFactory((byte) 5), (byte) 1);
        configProvider = new TypedAttribute(new LocalDefaultFactory((byte) 6), (byte) 1);
        fontProvider = new TypedAttribute(new LocalDefaultFactory((byte) 7), (byte) 1);
    }
}
