/*
 * Stand-in for the kotlinx.coroutines build-version constant read at class init.
 */
package unnamed;

public final class VersionInfo {
    public static final int VERSION = 1;

    private VersionInfo() {}
}
