/*
 * The empty set under the name its callers use.
 */
package unnamed;

public final class EmptySets {
    public static final EmptySet INSTANCE = EmptySet.INSTANCE;

    private EmptySets() {
    }
}
