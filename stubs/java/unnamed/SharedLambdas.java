/*
 * Stand-in for the shared lambda instances R8 hoisted: the default handler, which takes a value
 * and does nothing with it.
 */
package unnamed;

public final class SharedLambdas {
    public static final ByteRowLookup defaultHandler = new ByteRowLookup((byte) 0);

    private SharedLambdas() {
    }
}
