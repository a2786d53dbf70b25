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
        return new AnnotatedString(value.text.text.substring(TextRangeGetters.min(value.selection), max(value.selection)));
    }

    /** getTextBeforeSelection. */
    public static AnnotatedString textBeforeSelection(FieldValue value, int maxChars) {
        int start = TextRangeGetters.min(value.selection);
        return new AnnotatedString(value.text.text.substring(Math.max(0, start - maxChars), start));
    }

    /** getTextAfterSelection. */
    public static AnnotatedString textAfterSelection(FieldValue value, int maxChars) {
        int end = max(value.selection);
        String text = value.text.text;
        return new AnnotatedString(text.substring(end, (int) Math.min((long) end + maxChars, text.length())));
    }

    private static int max(long range) {
        return Math.max((int) (range >> 32), (int) range);
    }
}
