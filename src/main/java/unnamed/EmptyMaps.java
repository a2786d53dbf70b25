/*
 * The empty map under the name its callers use.
 */
package unnamed;

public final class EmptyMaps {
    public static final EmptyMap INSTANCE = EmptyMap.INSTANCE;

    private EmptyMaps() {
    }
}
