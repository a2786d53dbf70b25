/*
 * The empty set under the name its callers use.
 */
package unnamed;

public final class EmptyEntries {
    public static final EmptySet INSTANCE = EmptySet.INSTANCE;

    private EmptyEntries() {
    }
}
