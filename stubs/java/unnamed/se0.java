/*
 * Stand-in (obfuscated name) for the UI toolkit's TextFieldValue text helpers: o is the selected
 * text, q up to maxChars of text before the selection, p up to maxChars after it.
 */
package unnamed;

public final class se0 {
    private se0() {
    }

    /** getSelectedText. */
    public static ub o(FieldValue value) {
        return new ub(value.a.f.substring(c52.f(value.b), max(value.b)));
    }

    /** getTextBeforeSelection. */
    public static ub q(FieldValue value, int maxChars) {
        int start = c52.f(value.b);
        return new ub(value.a.f.substring(Math.max(0, start - maxChars), start));
    }

    /** getTextAfterSelection. */
    public static ub p(FieldValue value, int maxChars) {
        int end = max(value.b);
        String text = value.a.f;
        return new ub(text.substring(end, (int) Math.min((long) end + maxChars, text.length())));
    }

    private static int max(long range) {
        return Math.max((int) (range >> 32), (int) range);
    }
}
