/*
 * Stand-in for the UI toolkit's TextFieldValue text helpers: the selected
 * text, up to maxChars of text before the selection, and up to maxChars after it.
 */
package unnamed;

public final class TextFieldValues {
    private TextFieldValues() {
    }

    /** getSelectedText. */
    public static AnnotatedString selectedText(FieldValue value) {
        return new AnnotatedString(value.a.text.substring(TextRangeGetters.min(value.b), max(value.b)));
    }

    /** getTextBeforeSelection. */
    public static AnnotatedString textBeforeSelection(FieldValue value, int maxChars) {
        int start = TextRangeGetters.min(value.b);
        return new AnnotatedString(value.a.text.substring(Math.max(0, start - maxChars), start));
    }

    /** getTextAfterSelection. */
    public static AnnotatedString textAfterSelection(FieldValue value, int maxChars) {
        int end = max(value.b);
        String text = value.a.text;
        return new AnnotatedString(text.substring(end, (int) Math.min((long) end + maxChars, text.length())));
    }

    private static int max(long range) {
        return Math.max((int) (range >> 32), (int) range);
    }
}
