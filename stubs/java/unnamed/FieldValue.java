/*
 * Stand-in for the UI toolkit's TextFieldValue: a is the text, b the selection (a packed TextRange).
 */
package unnamed;

public final class FieldValue {
    public final AnnotatedString a;
    public final long b;

    public FieldValue(AnnotatedString text, long selection) {
        this.a = text;
        this.b = selection;
    }
}
