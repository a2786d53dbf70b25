/*
 * Stand-in for a transform's default values: the packed origin (0, 0).
 */
package unnamed;

public final class TransformDefaults {
    public static final long ORIGIN = 0L;

    private TransformDefaults() {}
}
