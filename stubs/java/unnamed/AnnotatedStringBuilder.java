/*
 * Stand-in for the UI toolkit's AnnotatedString.Builder: starts from a string,
 * appends one, builds the result.
 */
package unnamed;

public final class AnnotatedStringBuilder {
    private final StringBuilder text;

    public AnnotatedStringBuilder(AnnotatedString start) {
        this.text = new StringBuilder(start.text);
    }

    /** Appends the string. */
    public void append(AnnotatedString more) {
        text.append(more.text);
    }

    /** The string built so far. */
    public AnnotatedString toAnnotatedString() {
        return new AnnotatedString(text.toString());
    }
}
