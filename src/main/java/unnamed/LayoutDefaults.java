/*
 * Builds one shared TextMeasurer when the class loads.
 */
package unnamed;

public final class LayoutDefaults {
    public static final TextMeasurer defaultMeasurer;

    static {
        TextMeasurer textMeasurer = new TextMeasurer((byte) 5, false);
        // Stays null where the platform check fails, so readers of precomputed must handle null.
        textMeasurer.precomputed = PlatformChecks.isSupported() ? textMeasurer.compute() : null;
        defaultMeasurer = textMeasurer;
    }
}
