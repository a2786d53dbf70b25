/*
 * Stand-in for Play services' default sign-in options (the shared instance client settings take
 * when none are given).
 */
package unnamed;

public final class DefaultOptions {
    public static final DefaultOptions instance = new DefaultOptions();

    private DefaultOptions() {
    }
}
