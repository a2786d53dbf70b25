/*
 * String tests (Kotlin's StringsKt.startsWith).
 */
package unnamed;

public final class StringsExt {
    private StringsExt() {
    }

    /**
     * This delegates to String.startsWith, so an empty prefix matches any text.
     */
    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
