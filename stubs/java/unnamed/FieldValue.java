/*
 * Stand-in for the UI toolkit's TextFieldValue: its text and its selection (a packed TextRange).
 */
package unnamed;

public final class FieldValue {
    public final AnnotatedString text;
    public final long selection;

    public FieldValue(AnnotatedString text, long selection) {
        this.text = text;
        this.selection = selection;
    }
}
